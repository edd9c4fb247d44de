package com.apptimize;

import java.net.HttpURLConnection;

/**
 * Callback for an HTTP request; onResponse receives the parsed response together with its connection.
 */
public interface ResponseCallback<T> {
    void onConnect();
    void onResponse(T parsedResponse, final HttpURLConnection conn);
    void onFailure();
    void onFinish();
}
