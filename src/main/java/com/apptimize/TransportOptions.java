package com.apptimize;

/**
 * Settings of the dashboard channel (Transport).
 */
public class TransportOptions
{
    // Milliseconds to wait for the socket to connect; 0 waits without limit
    final int connectTimeout;

    public TransportOptions(int connectTimeout)
    {
        this.connectTimeout = connectTimeout;
    }
}
