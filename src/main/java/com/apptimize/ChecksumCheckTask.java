package com.apptimize;

/**
 * The delayed re-check of a channel whose value differed from the service process's: reloads it once more and
 * reports a mismatch if it still differs.
 */
class ChecksumCheckTask implements Runnable
{
    final ChecksumRunnable check;

    ChecksumCheckTask(ChecksumRunnable check)
    {
        this.check = check;
    }

    @Override
    public void run()
    {
        ApptimizeServiceConnector connector = check.connector;
        SyncCallbacks value = connector.serviceController.findEntry(check.name).getTarget();
        synchronized (value)
        {
            value.reset();
            long valueHash = value.getChecksum();
            connector.pendingTimers.remove(check.name);
            if (valueHash != check.msgChecksum)
            {
                connector.errorSink.report(ErrorCode.VALUE_MISMATCH,
                    new MismatchReport(check.name, null, null, check.msgChecksum, valueHash));
            }
        }
    }
}
