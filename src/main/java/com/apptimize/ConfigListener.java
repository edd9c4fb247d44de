package com.apptimize;

/**
 * Takes the manager through its update whenever the config manager has evaluated the experiments anew.
 */
class ConfigListener implements ChangeListener
{
    final ExperimentManager outer;

    ConfigListener(ExperimentManager outer)
    {
        this.outer = outer;
    }

    @Override
    public void onChange(boolean testInfoChanged, RequestData request)
    {
        ExperimentManager.applyUpdate(outer, testInfoChanged, request);
    }
}
