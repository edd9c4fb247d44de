package com.apptimize;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * A colour property: the JSON side is an array of components, the view side a value built from red, green, blue.
 */
public abstract class RgbPropertyType<T> implements Converter<JSONArray, T>
{
    protected abstract T fromRgb(int red, int green, int blue);

    protected abstract int[] toComponents(T value);

    public abstract Class<T> getValueClass();

    @Override
    public JSONArray toSource(T value)
    {
        JSONArray components = new JSONArray();
        for (int component : toComponents(value))
        {
            components.put(component);
        }
        return components;
    }

    @Override
    public T toTarget(JSONArray components) throws JSONException
    {
        return fromRgb(components.getInt(0), components.getInt(1), components.getInt(2));
    }

    @Override
    public Class<JSONArray> getSourceType()
    {
        return JSONArray.class;
    }

    @Override
    public Class<T> getTargetType()
    {
        return getValueClass();
    }
}
