package com.apptimize;

import org.json.JSONException;

/** A JSON value that can't be turned into the view value. */
public class ConversionException extends JSONException
{
    public ConversionException(String message)
    {
        super(message);
    }
}
