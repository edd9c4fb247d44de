package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Finds the input value a condition compares, by name, in the targeting context.
 */
abstract class Evaluator
{
    // field names of the matchers
    static final String[] keys = { "", "", "", "", "" };

    private static final String TAG = Evaluator.class.getSimpleName();

    final String name;
    private final String field;

    Evaluator(String name, String field)
    {
        this.name = name;
        this.field = field;
    }

    /**
     * Writes the name this evaluator looks up under its field.
     */
    void addTo(JSONObject json) throws JSONException
    {
        json.put(field, name);
    }

    /**
     * Whether the value found is compared as a version string.
     */
    boolean usesVersionComparison(TargetContext context)
    {
        return false;
    }

    abstract Object valueFor(TargetContext context);

    void onMissingValue()
    {
        Logger.debug(TAG, name);
    }
}
