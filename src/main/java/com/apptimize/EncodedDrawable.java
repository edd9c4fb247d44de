/*
 * Turns a BitmapDrawable into text: toString compresses its bitmap as PNG and Base64-encodes the
 * bytes, giving an empty string when the drawable holds no bitmap.
 */
package com.apptimize;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

import java.io.ByteArrayOutputStream;

/**
 * A bitmap as a JSON value: its text is the PNG image in Base64.
 */
public class EncodedDrawable
{
    final DrawableConverter converter;
    final BitmapDrawable drawable;

    public EncodedDrawable(DrawableConverter converter, BitmapDrawable drawable)
    {
        this.converter = converter;
        this.drawable = drawable;
    }

    @Override
    public String toString()
    {
        Bitmap bitmap = drawable.getBitmap();
        if (bitmap == null)
        {
            return "";
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // PNG is lossless, so the quality value 100 does not change the output.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return Base64.encode(out.toByteArray());
    }
}
