package com.apptimize;

import java.net.HttpURLConnection;

/**
 * Callback for an HTTP request; onSuccess receives the parsed response together with its connection.
 */
public interface ResponseCallback<T> {
    void onSkipped();
    void onSuccess(T parsedResponse, final HttpURLConnection conn);
    void onFailure();
    void onNotModified();
}
