/*
 * Static helper that turns core-thread timeout on or off for a given ThreadPoolExecutor.
 */
package com.apptimize;

import java.util.concurrent.ThreadPoolExecutor;

class ExecutorHelper
{
    public static void setCoreThreadTimeout(ThreadPoolExecutor executor, boolean value)
    {
        executor.allowCoreThreadTimeOut(value);
    }
}
