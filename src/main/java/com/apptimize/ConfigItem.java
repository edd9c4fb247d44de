package com.apptimize;

/**
 * An item a config holds for the user: a variant or a feature.
 */
public interface ConfigItem
{
}
