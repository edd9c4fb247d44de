/*
 * Reports whether the device currently lacks a connected network, asking the system
 * ConnectivityManager on each call.
 */
package com.apptimize;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether the device has no network connection.
 */
class Connectivity
{
    private final Context context;

    Connectivity(Context context)
    {
        // Holding the application context keeps a short-lived activity context from being
        // retained.
        this.context = context.getApplicationContext();
    }

    /**
     * Offline means no active network at all, or one that is not connected.
     */
    boolean isOffline()
    {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = manager.getActiveNetworkInfo();
        return network == null || !network.isConnected();
    }
}
