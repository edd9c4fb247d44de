package com.apptimize;

import android.app.Activity;

/** A one-shot callback run with the resumed activity. */
public interface ActivityCallback
{
    void onActivity(Activity activity);
}
