package com.apptimize;

/**
 * A view's drawable read as a typed value, with the tint data of its wrapper.
 */
public abstract class WrappedDrawable
{
    protected final DrawableMetadata metadata;

    protected WrappedDrawable(DrawableMetadata metadata)
    {
        this.metadata = metadata;
    }
}
