package com.apptimize;

/**
 * An event whose variable also carries a string (checked against the variable's expected string).
 */
public class ExperimentVariantEvent extends ExperimentEvent
{
    private final String stringValue;

    ExperimentVariantEvent(String name, String key, Object value, boolean disabled, String stringValue)
    {
        super(name, key, value, disabled);
        this.stringValue = stringValue;
    }

    public String getStringValue()
    {
        return stringValue;
    }
}
