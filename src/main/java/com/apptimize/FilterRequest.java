/*
 * Extends the base payload with one entry holding a two-element array: the experiment ids first,
 * then each test info as JSON.
 */
package com.apptimize;

import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * An event listing experiment ids and the test infos that apply to them.
 */
public class FilterRequest extends JsonFields
{
    private final String extrasKey;
    private final Set<Long> ids;
    private final List<TestInfo> filters;

    FilterRequest(FilterRequestBuilder<?> builder)
    {
        super(builder);
        // The key is the runtime class name of the builder, so each builder subclass writes under
        // its own key.
        this.extrasKey = builder.getClass().getSimpleName();
        this.ids = FilterRequestBuilder.idsOf(builder);
        this.filters = FilterRequestBuilder.filtersOf(builder);
    }

    @Override
    public JSONObject payload() throws JSONException
    {
        JSONObject json = super.payload();
        JSONArray filterArray = new JSONArray();
        // Null filters give an empty array, so the second slot is always present.
        if (filters != null)
        {
            for (TestInfo filter : filters)
            {
                filterArray.put(filter.toJson());
            }
        }
        JSONArray extras = new JSONArray();
        // Null ids become an empty array to keep both positions fixed; id order follows the set's
        // iteration.
        extras.put(ids == null ? new JSONArray() : new JSONArray(ids));
        extras.put(filterArray);
        json.put(extrasKey, extras);
        return json;
    }
}
