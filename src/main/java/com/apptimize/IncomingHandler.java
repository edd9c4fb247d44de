package com.apptimize;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * Takes the messages ApptimizeService's hub sends to this process's ApptimizeServiceConnector.
 */
class IncomingHandler extends Handler
{
    final ApptimizeServiceConnector connector;

    IncomingHandler(ApptimizeServiceConnector connector, Looper looper)
    {
        super(looper);
        this.connector = connector;
    }

    @Override
    public void handleMessage(final Message message)
    {
        // Runs inline: the looper recycles the message once this returns.
        BuildFlags.runGuarded(ApptimizeServiceConnector.tag, new Runnable()
        {
            @Override
            public void run()
            {
                dispatch(message);
            }
        });
    }

    private void dispatch(Message message)
    {
        switch (message.what)
        {
            case 1: // a channel's value changed in the service's process
                connector.scheduleRecheck(message);
                break;
            case 2: // a call made in some process, to replay here
                connector.handleMismatch(message);
                break;
            case 3: // answer to requestSync: arg1 is 1 when this process is now the active one
                if (message.arg1 == 1 && connector.listener != null)
                {
                    connector.listener.call();
                }
                break;
            case 4: // registration acknowledged
                connector.onBound();
                break;
            case 5: // the SDK was stopped in some process: shut it down here too, after a start in progress
                connector.stopped = true;
                TaskRunner.execute(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        Apptimize.shutDown();
                    }
                });
                break;
            default:
                break;
        }
    }
}
