/*
 * Handles each message on the given looper by wrapping it in a DispatchMessageTask and running
 * that through BuildFlags.runGuarded under the broadcaster's tag.
 */
package com.apptimize;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

class MessageHandler extends Handler
{
    final ProcessBroadcaster broadcaster;

    MessageHandler(ProcessBroadcaster broadcaster, Looper looper)
    {
        super(looper);

        this.broadcaster = broadcaster;
    }

    @Override
    public void handleMessage(Message message)
    {
        BuildFlags.runGuarded(ProcessBroadcaster.TAG, new DispatchMessageTask(this,
            message
        ));
    }
}
