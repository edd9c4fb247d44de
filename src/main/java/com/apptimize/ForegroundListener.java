package com.apptimize;

import android.app.Activity;

/**
 * Reports foreground changes to the event reporter. The dashboard connection is leased to one process at a
 * time: coming to the foreground asks for it, the grant connects, going to the background releases it.
 */
class ForegroundListener implements LifecycleCallbacks, ServiceCallback
{
    final EventReporter reporter;

    ForegroundListener(EventReporter reporter)
    {
        this.reporter = reporter;
    }

    @Override
    public void onForeground()
    {
        RemoteCallSink sink = reporter.context.getServiceState().getSink();
        sink.setListener(this);
        sink.requestSync();
    }

    /** This process has been granted the lease. */
    @Override
    public void call()
    {
        reporter.setActive(true);
    }

    @Override
    public void onBackground(Activity activity)
    {
        reporter.setActive(false);
        reporter.context.getServiceState().getSink().requestDisconnect();
    }

    @Override
    public void onActivityClosed(Activity activity)
    {
        onBackground(activity);
    }
}
