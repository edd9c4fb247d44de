package com.apptimize;

import android.os.Handler;
import android.os.Looper;
import android.view.View;

/**
 * Runs work on the UI thread: right away when already there, otherwise posted to the main looper.
 */
public class RetryState
{
    private final Handler handler;

    public RetryState()
    {
        this.handler = new Handler(Looper.getMainLooper());
    }

    /** Runs the runnable now on the UI thread, or posts it there from another thread. */
    public void execute(Runnable runnable)
    {
        if (AppUtils.isOnMainThread())
        {
            runnable.run();
        }
        else
        {
            handler.post(runnable);
        }
    }

    /** Posts the runnable to the UI thread, to run after the current work. */
    public void submit(Runnable runnable)
    {
        handler.post(runnable);
    }

    /** Posts a completion callback to the UI thread. */
    public void dispatch(Runnable runnable)
    {
        handler.post(runnable);
    }

    /** Posts the runnable so it runs after the current call (e.g. the setter being intercepted) has returned. */
    public void schedule(Runnable runnable)
    {
        handler.post(runnable);
    }

    /** Runs the runnable against the view on the UI thread. */
    public void attach(View view, Runnable runnable)
    {
        if (AppUtils.isOnMainThread())
        {
            runnable.run();
        }
        else
        {
            view.post(runnable);
        }
    }

    /** Views are read only on the UI thread. */
    public void beforeDescribe()
    {
        checkMainThread();
    }

    /** Views are written only on the UI thread. */
    public void beforeApply()
    {
        checkMainThread();
    }

    private void checkMainThread()
    {
        if (!AppUtils.isOnMainThread())
        {
            throw new IllegalStateException(TAG);
        }
    }

    private static final String TAG = RetryState.class.getSimpleName();
}
