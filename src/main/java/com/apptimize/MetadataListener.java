package com.apptimize;

/**
 * Tells the dashboard's command listener when the experiment metadata changes.
 */
class MetadataListener implements Listener
{
    private final EventReporter reporter;

    MetadataListener(EventReporter reporter, EmptyMarker access)
    {
        this.reporter = reporter;
    }

    @Override
    public void notifyChanged()
    {
        CommandListener listener = reporter.listener;
        if (listener != null)
        {
            listener.onMetadataChanged();
        }
    }
}
