package com.apptimize;

/**
 * An on/off setting read by ModeFlags.
 */
enum AsyncSetting
{
    ON,
    OFF
}
