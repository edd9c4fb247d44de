/*
 * Extends the base event payload with the builder's custom attributes, written as a JSON array
 * under a key taken from the builder's runtime class name.
 */
package com.apptimize;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An event carrying the current list of custom attributes.
 */
public class AttributeListRequest extends JsonFields
{
    private final String extrasKey;
    private final List<MapComparator> attributes;

    AttributeListRequest(AttributeListBuilder<?> builder)
    {
        super(builder);
        // A builder whose class is named Foo puts its list under the key "Foo".
        this.extrasKey = builder.getClass().getSimpleName();
        this.attributes = AttributeListBuilder.attributesOf(builder);
    }

    @Override
    public JSONObject payload() throws JSONException
    {
        JSONObject json = super.payload();
        json.put(extrasKey, MapComparator.toJsonArray(attributes));
        return json;
    }
}
