package com.apptimize;

/**
 * Applies the configurable properties on the background executor.
 */
final class ConfigTask implements Runnable
{
    final ConfigurationInitializer initializer;

    ConfigTask(ConfigurationInitializer initializer)
    {
        this.initializer = initializer;
    }

    @Override
    public void run()
    {
        Apptimize.applyProperties(initializer.context, initializer.configurableProperties);
    }
}
