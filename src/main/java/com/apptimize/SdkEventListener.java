package com.apptimize;

import java.util.List;

import org.json.JSONObject;

public interface SdkEventListener extends StorageSession
{
    void onSingleEvent(String name);

    void onPairEvent(String name, String params);

    void onVariantsChanged(List<JsonFields> newState);

    void onJsonBatch(List<JSONObject> events);
}
