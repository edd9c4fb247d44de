package com.apptimize;

import org.json.JSONException;

/**
 * Converts property values between their source form (the JSON / editor side) and their target form (the view side).
 */
public interface Converter<S, T>
{
    S toSource(T value) throws JSONException;

    T toTarget(S value) throws JSONException;

    Class<S> getSourceType();

    Class<? extends T> getTargetType();
}
