/*
 * Runs, in list order, the callbacks waiting on one image request, taking them out of the cache's
 * map first.
 */
package com.apptimize;

import java.util.List;

/**
 * Runs the callbacks of a finished image request.
 */
class RequestFinishedTask implements Runnable
{
    final ImageCache imageCache;
    final int requestId;

    RequestFinishedTask(ImageCache imageCache, int requestId)
    {
        this.imageCache = imageCache;
        this.requestId = requestId;
    }

    @Override
    public void run()
    {
        // remove both fetches and clears the list, so a later run for the same id finds null and
        // runs nothing.
        List<Runnable> callbacks = imageCache.callbacksByRequest.remove(requestId);
        if (callbacks != null)
        {
            for (Runnable callback : callbacks)
            {
                callback.run();
            }
        }
    }
}
