/*
 * Checks that error and warning reports reach a JsonLogger listener directly when one is set, and
 * otherwise wait in a cache until flushCache delivers them in order.
 */
package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoggerOutputTest
{
    @Test
    public void reportsGoToTheListenerOrWaitInTheCacheUntilFlushed()
    {
        // A listener is set and flushed once to empty the cache of reports left by earlier tests.
        // The list is then cleared so that only this test's reports are compared.
        List<JSONObject> received = new ArrayList<JSONObject>();
        JsonLogger.setListener(received::add);
        JsonLogger.flushCache();
        JsonLogger.clearListener();
        received.clear();

        Logger.reportError("T", "cached", new IllegalStateException("boom"));
        JsonLogger.setListener(received::add);
        // Setting a listener alone does not deliver cached reports; only the flushCache call below
        // does.
        assertTrue(received.isEmpty());
        JsonLogger.flushCache();
        Logger.reportWarning("T", "direct", null);
        JsonLogger.clearListener();
        // every key is the empty string, so each report keeps only its last value
        assertEquals("[{\"\":{\"\":\"java.lang.IllegalStateExceptionboom\"}}, {\"\":{\"\":\"direct\"}}]", received.toString());
    }
}
