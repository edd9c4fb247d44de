package com.apptimize.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.ActivityInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Starts the example app's Activity under Robolectric: mvn -B -q -Pexample test */
@RunWith(RobolectricTestRunner.class)
public class RunExample
{
    @Test
    public void run()
    {
        // The app's manifest declares its Activity in the app's process.
        Application app = RuntimeEnvironment.getApplication();
        ActivityInfo activity = new ActivityInfo();
        activity.name = ExampleActivity.class.getName();
        activity.packageName = app.getPackageName();
        activity.processName = app.getApplicationInfo().processName;
        activity.applicationInfo = app.getApplicationInfo();
        shadowOf(app.getPackageManager()).addOrUpdateActivity(activity);
        Robolectric.buildActivity(ExampleActivity.class).setup();
    }
}
