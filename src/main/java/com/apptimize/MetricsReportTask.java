/*
 * Asks the manager once for its change flag through takeChange, then passes that same flag and the
 * finished request to each registered change listener in turn.
 */
package com.apptimize;

/**
 * Tells the change listeners about a finished evaluation.
 */
class MetricsReportTask implements Runnable
{
    private final ConfigManager manager;
    private final RequestData request;

    MetricsReportTask(ConfigManager manager, RequestData request)
    {
        this.manager = manager;
        this.request = request;
    }

    @Override
    public void run()
    {
        boolean changed = manager.takeChange();
        for (ChangeListener listener : manager.changeListeners)
        {
            listener.onChange(changed, request);
        }
    }
}
