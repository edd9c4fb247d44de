/*
 * A Runnable whose run does nothing, holding an ImageCache reference it never reads.
 */
package com.apptimize;

class NoopRunnable
implements Runnable
{

    NoopRunnable( ImageCache imageCache )
    {
        this.imageCache = imageCache;
    }

    public void run()
    {
    }

    final ImageCache imageCache;
}
