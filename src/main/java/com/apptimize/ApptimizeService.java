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
        // Setup makes the context object at once; the SDK thread may still be building the rest.
        ProxyConfig sdk = Apptimize.sdk;
        return sdk == null ? null : sdk.getServiceState().getBroadcaster().getMessenger().getBinder();
    }
}
