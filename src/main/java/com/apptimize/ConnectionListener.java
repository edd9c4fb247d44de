package com.apptimize;

/**
 * Events of a socket connection.
 */
interface ConnectionListener
{
    void onConnected();

    void onMessage(String message);

    void onData(byte[] message);

    void onClosed(int code, String reason);

    void onFailure(Exception ex);
}
