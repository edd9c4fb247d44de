package com.apptimize;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * An event built by a {@link RequestBuilder}, with the values its builder adds, if any.
 */
public class ActionRequest extends JsonFields
{
    private final String extrasKey;
    private final Object[] extras;

    ActionRequest(RequestBuilder<?, ?> builder, Object... extras)
    {
        super(builder);
        this.extrasKey = builder.getClass().getSimpleName();
        this.extras = extras;
    }

    @Override
    public JSONObject payload() throws JSONException
    {
        JSONObject json = super.payload();
        if (extras.length > 0)
        {
            json.put(extrasKey, new JSONArray(Arrays.asList(extras)));
        }
        return json;
    }
}
