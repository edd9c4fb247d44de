package com.apptimize;

import android.app.Activity;

/** Told when the app comes to the foreground, goes to the background, and when its last activity closes. */
public interface LifecycleCallbacks
{
    void onForeground();

    void onBackground(Activity activity);

    void onActivityClosed(Activity activity);
}
