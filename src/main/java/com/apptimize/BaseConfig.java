package com.apptimize;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A config document as the app receives it.
 */
public abstract class BaseConfig
{
    public abstract JSONObject toJson() throws JSONException;

    /**
     * The records (resources) this config exposes.
     */
    public abstract List<ExposureRecord> getExposureRecords();

    public abstract List<String> getTags();
}
