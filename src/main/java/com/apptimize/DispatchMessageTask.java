package com.apptimize;

import android.os.Message;

/**
 * Hands a message that reached ApptimizeService's hub to the ProcessBroadcaster method for its code.
 */
class DispatchMessageTask implements Runnable
{
    final MessageHandler handler;
    final Message message;

    DispatchMessageTask(MessageHandler handler, Message message)
    {
        this.handler = handler;
        this.message = message;
    }

    @Override
    public void run()
    {
        ProcessBroadcaster broadcaster = handler.broadcaster;
        switch (message.what)
        {
            case 1: // a call to replay in every process
                broadcaster.sendMessage(message);
                break;
            case 2: // a process registers
                broadcaster.handleRegister(message);
                break;
            case 3: // a call to replay and verify here
                broadcaster.processMessage(message);
                break;
            case 4: // a process asks to be the active one
                broadcaster.handleSetActive(message);
                break;
            case 5: // a process gives up being the active one
                broadcaster.handleClearActive(message);
                break;
            case 6: // stop every process
                broadcaster.sendStop();
                break;
            default:
                break;
        }
    }
}
