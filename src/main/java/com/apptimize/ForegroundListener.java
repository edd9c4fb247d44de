package com.apptimize;

import android.app.Activity;

/**
 * Reports foreground changes to the event reporter.
 */
class ForegroundListener implements LifecycleCallbacks
{
    final EventReporter reporter;

    ForegroundListener(EventReporter reporter)
    {
        this.reporter = reporter;
    }

    @Override
    public void onForeground()
    {
        reporter.setActive(true);
    }

    @Override
    public void onBackground(Activity activity)
    {
        reporter.setActive(false);
    }

    @Override
    public void onActivityClosed(Activity activity)
    {
        onBackground(activity);
    }
}
