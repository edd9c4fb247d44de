package com.apptimize;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A dynamic variable as sent to the dashboard: its name, type and current value.
 */
class VariableJson extends JSONObject
{
    VariableJson(EventReporter reporter, ApptimizeVar variable, String typeName, Object value) throws JSONException
    {
        put(VariableAccessor.getName(variable), new JSONArray().put(typeName).put(JSONObject.wrap(value)));
    }
}
