/*
 * Pairs drawable metadata with a color held as an int.
 */
package com.apptimize;

public class ColorWrappedDrawable extends WrappedDrawable
{
    final int color;

    public ColorWrappedDrawable(DrawableMetadata metadata, int color)
    {
        super(metadata);
        this.color = color;
    }
}
