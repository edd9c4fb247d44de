package com.apptimize;

/**
 * An on/off setting read by ModeFlags.
 */
enum StrictSetting
{
    ON,
    OFF
}
