package com.apptimize;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Which revision of an experiment the user is in, and the participation sequence of the variant.
 */
class TestInfo
{
    // field name, kept in the encoded table like the other files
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

    static TestInfo fromJson(JSONObject json) throws JSONException
    {
        JSONArray fields = json.getJSONArray(keys[0]);
        return new TestInfo(fields.getLong(0), fields.getLong(1), fields.getInt(2));
    }

    public static List<TestInfo> listFromJson(JSONArray json) throws JSONException
    {
        List<TestInfo> tests = new ArrayList<TestInfo>();
        for (int i = 0; i < json.length(); i++)
        {
            tests.add(fromJson(json.getJSONObject(i)));
        }
        return tests;
    }

    public static JSONArray listToJson(List<TestInfo> tests) throws JSONException
    {
        JSONArray json = new JSONArray();
        for (TestInfo test : tests)
        {
            json.put(test.toJson());
        }
        return json;
    }
}
