package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LoggerOutputTest
{
    @Test
    public void reportsGoToTheListenerOrWaitInTheCacheUntilFlushed()
    {
        List<JSONObject> received = new ArrayList<JSONObject>();
        JsonLogger.setListener(received::add);
        JsonLogger.flushCache();
        JsonLogger.clearListener();
        received.clear();

        Logger.reportError("T", "cached", new IllegalStateException("boom"));
        JsonLogger.setListener(received::add);
        assertTrue(received.isEmpty());
        JsonLogger.flushCache();
        Logger.reportWarning("T", "direct", null);
        JsonLogger.clearListener();
        // every key is the empty string, so each report keeps only its last value
        assertEquals("[{\"\":{\"\":\"java.lang.IllegalStateExceptionboom\"}}, {\"\":{\"\":\"direct\"}}]", received.toString());
    }

    @Test
    public void fileLoggerWritesNoFileUnderTheEmptyName()
    {
        Context context = RuntimeEnvironment.getApplication();
        File dir = context.getFilesDir();
        List<String> before = Arrays.asList(dir.list());
        RuntimeFlags.fileLogging = true;
        try
        {
            FileLogger.initialize(null, context);
            FileLogger.enable();
            FileLogger.logStackTrace("trace");
            FileLogger.logValue("key", "value");
        }
        finally
        {
            FileLogger.disable();
            RuntimeFlags.fileLogging = false;
        }
        assertTrue(dir.isDirectory());
        assertEquals(before, Arrays.asList(dir.list()));
    }
}
