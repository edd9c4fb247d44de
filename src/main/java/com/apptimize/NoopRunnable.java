package com.apptimize;

class NoopRunnable
implements Runnable
{

    NoopRunnable( ImageCache paramImageCache )
    {
        imageCache = paramImageCache;
    }

    public void run()
    {
    }

    final ImageCache imageCache;
}
