package com.apptimize;

import java.util.List;

import org.json.JSONObject;

public interface SdkEventListener extends StorageSession
{
    void onSingleEvent(String event);

    void onPairEvent(String name, String state);

    void onVariantsChanged(List<JsonFields> newState);

    void onJsonBatch(List<JSONObject> events);
}
