/*
 * Serves drawables and their URIs from the shared ImageCache, reading its two maps only while
 * holding the cache's monitor.
 */
package com.apptimize;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;

import java.net.URI;

/**
 * Serves images from the image cache. Off the UI thread it waits for an image that is still loading.
 */
class CachedImageRequest implements ImageRequest
{
    final ImageCache imageCache;

    CachedImageRequest(ImageCache imageCache, EmptyMarker marker)
    {
        this.imageCache = imageCache;
    }

    @Override
    public Resources getResources()
    {
        return imageCache.getResources();
    }

    @Override
    public URI toUri(Drawable drawable)
    {
        synchronized (imageCache)
        {
            return imageCache.uriByDrawable.get(drawable);
        }
    }

    @Override
    public Drawable load(URI uri)
    {
        Drawable drawable;
        synchronized (imageCache)
        {
            drawable = imageCache.bitmapsByUri.get(uri);
        }
        // On the main thread a miss returns null at once; elsewhere the call blocks until the disk
        // cache finishes that URI, then reads the map again, which can still give null.
        if (drawable == null && !AppUtils.isOnMainThread())
        {
            imageCache.diskCache.awaitLoad(uri);
            synchronized (imageCache)
            {
                drawable = imageCache.bitmapsByUri.get(uri);
            }
        }
        return drawable;
    }
}
