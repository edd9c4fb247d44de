package com.apptimize;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

/**
 * An image source that loads nothing: it records the URIs asked for, so that parsing a config's image
 * values yields the list of images to fetch.
 */
class UriCollector implements ImageRequest
{
    final ImageCache imageCache;
    private final List<URI> uris = new ArrayList<URI>();

    UriCollector(ImageCache imageCache, EmptyMarker marker)
    {
        this.imageCache = imageCache;
    }

    void reset()
    {
        uris.clear();
    }

    List<URI> getUris()
    {
        return new ArrayList<URI>(uris);
    }

    @Override
    public Resources getResources()
    {
        return imageCache.getResources();
    }

    @Override
    public URI toUri(Drawable drawable)
    {
        return imageCache.uriByDrawable.get(drawable);
    }

    @Override
    public Drawable load(URI uri)
    {
        if (!uris.contains(uri))
        {
            uris.add(uri);
        }
        return new BitmapDrawable(imageCache.getResources(), (Bitmap) null);
    }
}
