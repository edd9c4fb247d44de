package com.apptimize;

/**
 * A message carried by a config's exposure records.
 */
public abstract class ConfigMessage
{
}
