/*
 * Holds the properties and context and, when run, posts a ConfigTask built from itself to the
 * background executor, so the configuration work leaves the calling thread.
 */
package com.apptimize;

import android.content.Context;

import java.util.Properties;

/**
 * Posts the configuration task to the background executor.
 */
final class ConfigurationInitializer implements Runnable
{
    final Properties configurableProperties;

    final Context context;

    ConfigurationInitializer(Properties configurableProperties, Context context)
    {
        this.configurableProperties = configurableProperties;
        this.context = context;
    }

    @Override
    public void run()
    {
        Apptimize.executors.background().post(new ConfigTask(this));
    }
}
