/*
 * Passes each loaded bitmap, with its URI and reference count, straight on to the ImageCache given
 * at construction.
 */
package com.apptimize;

import android.graphics.Bitmap;

import java.net.URI;

// Forwards loaded bitmaps to the image cache
public class BitmapDelivery
{
    final ImageCache imageCache;

    BitmapDelivery(ImageCache imageCache)
    {
        this.imageCache = imageCache;
    }

    public void deliver(URI uri, Bitmap bitmap, int refcnt)
    {
        imageCache.onBitmapLoaded(uri, bitmap, refcnt);
    }
}
