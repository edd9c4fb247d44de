package com.apptimize;


import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Which revision of an experiment the user is in, and the participation sequence of the variant.
 */
class TestInfo
{
    // field name
    private static final String[] keys = { "" };

    private final long testId;
    private final long revision;
    private final int sequence;

    TestInfo(long testId, long revision, int sequence)
    {
        this.testId = testId;
        this.revision = revision;
        this.sequence = sequence;
    }

    public JSONObject toJson() throws JSONException
    {
        return new JSONObject().put(keys[0], new JSONArray().put(testId).put(revision).put(sequence));
    }
}
