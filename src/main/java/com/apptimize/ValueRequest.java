package com.apptimize;

import java.util.concurrent.atomic.AtomicReference;

/**
 * Reads the customer user id on the SDK thread for a caller on another thread.
 */
final class ValueRequest implements Fetcher<String>
{
    @Override
    public String get()
    {
        final AtomicReference<String> retval = new AtomicReference<String>(null);
        TaskRunner.runAndWait(new ReturnValueSetter(this, retval));
        return retval.get();
    }
}
