package com.apptimize;

import java.net.URI;

/**
 * The dashboard side that serves images; it answers through ImageCache.handleImageResponse.
 */
public interface ImageRequestHandler
{
    void requestImage(URI uri);

    boolean isActive();
}
