/*
 * Message carrying one value under a key, both fixed at construction.
 */
package com.apptimize;

/**
 * A message holding one keyed value.
 */
public class DataMessage extends ConfigMessage
{
    private final String key;
    private final Object value;

    public DataMessage(String key, Object value)
    {
        this.key = key;
        this.value = value;
    }

    public String getKey()
    {
        return key;
    }

    public Object getValue()
    {
        return value;
    }
}
