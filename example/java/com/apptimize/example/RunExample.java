package com.apptimize.example;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Starts the example app's Activity under Robolectric: mvn -B -q -Pexample test */
@RunWith(RobolectricTestRunner.class)
public class RunExample
{
    @Test
    public void run()
    {
        Robolectric.buildActivity(ExampleActivity.class).setup();
    }
}
