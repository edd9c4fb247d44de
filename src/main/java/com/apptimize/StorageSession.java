package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A transaction on the event store.
 */
public interface StorageSession
{
    JSONObject readState() throws JSONException;

    int eventCount();

    void setSuccessful();

    void end();
}
