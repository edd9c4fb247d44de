/*
 * Runnable that calls onExperimentsProcessed on each listener registered on the processor's owner,
 * in iteration order, on whatever thread runs it.
 */
package com.apptimize;

class ExperimentsProcessedNotifier implements Runnable {
    final ExperimentsProcessor outer;

    ExperimentsProcessedNotifier(ExperimentsProcessor processor) {
        this.outer = processor;
    }

    @Override
    public void run() {
        for (Apptimize.OnExperimentsProcessedListener listener : outer.owner.processedListeners) {
            listener.onExperimentsProcessed();
        }
    }
}
