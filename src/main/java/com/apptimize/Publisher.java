package com.apptimize;

/**
 * Takes a config that ConfigManager wants stored and evaluated, and hands it back with its own request data and context.
 */
interface Publisher
{
    void queueStoreExperiments(ExperimentConfig config, String teamId, String userId, boolean isRefresh);
}
