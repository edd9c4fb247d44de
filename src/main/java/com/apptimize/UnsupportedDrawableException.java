/*
 * Checked exception for a drawable with no matching wrapper. Its message is a prefix followed by
 * the drawable's string form, and as a subclass it is caught by handlers for
 * UnsupportedApiException.
 */
package com.apptimize;

import android.graphics.drawable.Drawable;

public class UnsupportedDrawableException extends UnsupportedApiException
{
    private static final String drawableErrorFormat = "";

    public UnsupportedDrawableException(Drawable drawable)
    {
        super(drawableErrorFormat + drawable);
    }
}
