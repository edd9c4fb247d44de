/*
 * Storage session contract for writing single events, named state strings and event batches, and
 * for removing events that have already been sent.
 */
package com.apptimize;

import java.util.List;

import org.json.JSONObject;

public interface SdkEventListener extends StorageSession
{
    void insertEvent(String event);

    void putState(String name, String state);

    void insertEvents(List<JsonFields> newState);

    void removeSent(List<JSONObject> events);
}
