/*
 * Pairs drawable metadata, kept by the superclass, with the BitmapDrawable it describes, which
 * getDrawable returns as given.
 */
package com.apptimize;

import android.graphics.drawable.BitmapDrawable;

public class BitmapWrappedDrawable extends WrappedDrawable
{
    private final BitmapDrawable drawable;

    public BitmapWrappedDrawable(DrawableMetadata metadata, BitmapDrawable drawable)
    {
        super(metadata);
        this.drawable = drawable;
    }

    public BitmapDrawable getDrawable()
    {
        return drawable;
    }
}
