/*
 * Sync observer that runs the given runnable on each dispatch. For a tracked dispatch of an
 * experiment config, it first walks the config with a chain of visitors that collects exposure
 * data. It then passes the built result to the exposure handler.
 */
package com.apptimize;

public class RunnableDispatcher implements SyncObserver {

    public RunnableDispatcher(ExposureHandler handler) {
        target = handler;
    }

    @Override
    public void dispatchTracked(BaseConfig config, Runnable runnable) {
        // Other config types, and a null config, skip collection and only run the runnable.
        if (config instanceof ExperimentConfig) {
            ExposureCollector exposure = ExposureCollector.create();
            ((ExperimentConfig)config).accept(new CollectingVisitor(new NewParamsVisitor(this, exposure)));
            target.handle(exposure.build());
        }

        // Runs after the handler call, so the exposure is handled before the work it tracks.
        runnable.run();
    }

    @Override
    public void dispatchDirect(BaseConfig config, Runnable runnable) {
        runnable.run();
    }

    static public boolean flag = false;

    ExposureHandler target;
}
