package com.apptimize;

/**
 * Tracks an event with a value on the SDK thread.
 */
final class MetricTask implements Runnable
{
    final MetricRunnable outer;

    MetricTask(MetricRunnable outer)
    {
        this.outer = outer;
    }

    @Override
    public void run()
    {
        ApptimizeCore core = Apptimize.getCore();
        if (core != null)
        {
            core.trackEventValue(outer.metricName, outer.value);
        }
    }
}
