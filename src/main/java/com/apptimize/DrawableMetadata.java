package com.apptimize;

import android.graphics.ColorFilter;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.DrawableWrapper;
import android.os.Build;

/**
 * The colour data a drawable carries on top of its image: its colour filter and alpha.
 */
public class DrawableMetadata
{
    final ColorFilter colorFilter;
    final int alpha;

    private DrawableMetadata(ColorFilter colorFilter, int alpha)
    {
        this.colorFilter = colorFilter;
        this.alpha = alpha;
    }

    public static DrawableMetadata from(Drawable drawable)
    {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
        {
            return null;
        }
        return new DrawableMetadata(drawable.getColorFilter(), drawable.getAlpha());
    }

    /** The innermost drawable of a chain of wrappers. */
    public static Drawable unwrap(Drawable drawable)
    {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
        {
            return drawable;
        }
        while (drawable instanceof DrawableWrapper && ((DrawableWrapper) drawable).getDrawable() != null)
        {
            drawable = ((DrawableWrapper) drawable).getDrawable();
        }
        return drawable;
    }
}
