/*
 * Gets the test-info map by running a TestInfoTask, which can reach the options through this
 * fetcher, then returns what the task stored.
 */
package com.apptimize;

import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

final class TestInfoFetcher implements Fetcher<Map<String, ApptimizeTestInfo>> {

    final ApptimizeOptions options;

    TestInfoFetcher(final ApptimizeOptions options) {
        this.options = options;
    }

    @Override
    public Map<String, ApptimizeTestInfo> get() {
        // The holder lets the task hand back a result and stays null if it stores nothing.
        final AtomicReference<Map<String, ApptimizeTestInfo>> retval = new AtomicReference<Map<String, ApptimizeTestInfo>>(null);
        TaskRunner.runAndWait(new TestInfoTask(this, retval));
        return retval.get();
    }
}
