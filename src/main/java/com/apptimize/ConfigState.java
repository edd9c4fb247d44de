/*
 * Persisted flags telling how much of a config definition has been applied: exposure only, or
 * everything. It is written to JSON and read back under the two names in keys.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The persisted state half of a {@link ConfigPair}: which parts of the definition have been applied.
 */
public class ConfigState
{
    private static final String[] keys = { "", "" };

    private boolean exposureApplied;
    private boolean allApplied;

    /**
     * Private so instances come only from createDefault or fromJson.
     */
    private ConfigState(boolean exposureApplied, boolean allApplied)
    {
        this.exposureApplied = exposureApplied;
        this.allApplied = allApplied;
    }

    public static ConfigState createDefault()
    {
        return new ConfigState(false, false);
    }

    public static ConfigState fromJson(JSONObject json) throws JSONException
    {
        // optBoolean gives false for a missing or non-boolean field, so an empty object reads the
        // same as createDefault().
        return new ConfigState(json.optBoolean(keys[0]), json.optBoolean(keys[1]));
    }

    public JSONObject toJson() throws JSONException
    {
        JSONObject json = new JSONObject();
        json.put(keys[0], exposureApplied);
        json.put(keys[1], allApplied);
        return json;
    }

    public synchronized void applyExposureOnly()
    {
        exposureApplied = true;
    }

    /**
     * Applying everything also implies the exposure, so both flags become true.
     */
    public synchronized void applyAll()
    {
        exposureApplied = true;
        allApplied = true;
    }
}
