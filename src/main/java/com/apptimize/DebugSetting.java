package com.apptimize;

/**
 * An on/off setting read by ModeFlags.
 */
enum DebugSetting
{
    ON,
    OFF
}
