/*
 * Fetches the core's test infos on the SDK thread and stores them in the shared reference that the
 * fetcher reads.
 */
package com.apptimize;

import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Reads the test infos on the SDK thread into the fetcher's reference.
 */
final class TestInfoTask implements Runnable
{
    final TestInfoFetcher outer;
    final AtomicReference<Map<String, ApptimizeTestInfo>> returnValue;

    TestInfoTask(TestInfoFetcher outer, AtomicReference<Map<String, ApptimizeTestInfo>> returnValue)
    {
        this.outer = outer;
        this.returnValue = returnValue;
    }

    @Override
    public void run()
    {
        ApptimizeCore core = Apptimize.getCore();
        // With no core, the reference is left as it was, so the reader sees its previous value,
        // which is null if it was never set.
        if (core != null)
        {
            returnValue.set(core.getTestInfos());
        }
    }
}
