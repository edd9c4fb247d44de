package com.apptimize;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A tracked event: its second name and parameters besides the common fields.
 */
public class TrackRequest extends JsonFields
{
    private final String extrasKey;
    private final String name2;
    private final TrackCallback handler;
    private final Map<String, Object> params2;

    TrackRequest(RequestBuilder2<?> builder)
    {
        super(builder);
        this.extrasKey = builder.getClass().getSimpleName();
        this.name2 = RequestBuilder2.name2Of(builder);
        this.handler = RequestBuilder2.handlerOf(builder);
        this.params2 = RequestBuilder2.params2Of(builder);
    }

    @Override
    public JSONObject payload() throws JSONException
    {
        JSONObject json = super.payload();
        JSONArray extras = new JSONArray();
        extras.put(name2 == null ? JSONObject.NULL : name2);
        extras.put(params2 == null ? JSONObject.NULL : new JSONObject(params2));
        json.put(extrasKey, extras);
        return json;
    }
}
