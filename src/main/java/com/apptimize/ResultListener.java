/*
 * Callback contract for receiving a result payload and reporting whether the listener is ready.
 */
package com.apptimize;

public interface ResultListener
{
    void onResult(ResultPayload result);
    boolean isReady();
}
