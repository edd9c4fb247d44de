/*
 * Gets a string by running a ReturnValueTask through TaskRunner.runAndWait and returning what it
 * stored.
 */
package com.apptimize;

import java.util.concurrent.atomic.AtomicReference;

final class StringFetcher implements Fetcher<String> {

    @Override
    public String get() {
        // Stays null unless the task stores a value.
        final AtomicReference<String> retval = new AtomicReference<String>(null);
        TaskRunner.runAndWait(new ReturnValueTask(this, retval));
        return retval.get();
    }
}
