package com.apptimize;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * The SDK's own service. The processes of the app bind to it; its process hosts the hub (ProcessBroadcaster)
 * that hands each recorded call on to the other processes.
 */
public class ApptimizeService extends Service
{
    @Override
    public IBinder onBind(Intent intent)
    {
        ServiceStateController controller = ServiceStateController.getInstance();
        if (controller == null)
        {
            return null;
        }
        return controller.getBroadcaster().getMessenger().getBinder();
    }
}
