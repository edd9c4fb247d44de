/*
 * Response callback that records only the HttpURLConnection of a successful request in a shared
 * AtomicReference. Skipped, failed and not-modified outcomes all store null, so after the request
 * the reference tells the caller whether a connection exists.
 */
package com.apptimize;

import java.net.HttpURLConnection;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Keeps the connection of a successful request; any other outcome leaves the reference empty.
 */
class ConnectionCapturingCallback<T> implements ResponseCallback<T>
{
    final ApiClient client;
    final AtomicReference<HttpURLConnection> connection;

    ConnectionCapturingCallback(ApiClient client, AtomicReference<HttpURLConnection> connection)
    {
        this.client = client;
        this.connection = connection;
    }

    @Override
    public void onSkipped()
    {
        connection.set(null);
    }

    @Override
    public void onSuccess(T body, HttpURLConnection conn)
    {
        // The connection is stored as is; the callback does not read or close it.
        connection.set(conn);
    }

    @Override
    public void onFailure()
    {
        connection.set(null);
    }

    @Override
    public void onNotModified()
    {
        connection.set(null);
    }
}
