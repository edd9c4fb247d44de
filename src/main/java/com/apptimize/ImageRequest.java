package com.apptimize;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;

import java.net.URI;
import java.net.URISyntaxException;

/**
 * Gives the drawable of an image URI and the URI of a drawable.
 */
public interface ImageRequest
{
    Resources getResources();

    URI toUri(Drawable drawable) throws URISyntaxException;

    Drawable load(URI uri);
}
