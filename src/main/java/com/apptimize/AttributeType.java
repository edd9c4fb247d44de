package com.apptimize;

/**
 * The scopes attributes are stored under.
 */
public enum AttributeType
{
    CUSTOM,
    DEVICE,
    CONFIGURATION,
    PARTICIPATION,
    USER,
    AUDIENCE,
    COHORT,
    SEGMENT
}
