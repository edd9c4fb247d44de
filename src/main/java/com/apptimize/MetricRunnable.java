/*
 * Holds a fixed metric name and value and, when run, passes itself to a MetricTask executed
 * through TaskRunner.runAndWait.
 */
package com.apptimize;

final class MetricRunnable implements Runnable {
    final String metricName;
    final double value;

    MetricRunnable(String metricName, double value) {
        this.metricName = metricName;
        this.value = value;
    }

    @Override
    public void run() {
        TaskRunner.runAndWait(new MetricTask(this));
    }
}
