/*
 * Deferred step that applies attribute state to an ExperimentManager through applyState and then
 * runs a completion callback.
 */
package com.apptimize;

class AttributesUpdateTask implements Runnable {
	final Runnable completionCallback;
	final ExperimentManager outer;
	final RequestData request;
	final boolean attributesChanged;

	AttributesUpdateTask(ExperimentManager manager, boolean needUpdate, RequestData results, Runnable runnable) {
		outer = manager;
		attributesChanged = needUpdate;
		request = results;
		completionCallback = runnable;
	}

	@Override
	public void run() {
		ExperimentManager.applyState(outer, attributesChanged, request);
		// Runs only if applyState returns normally; an exception from applyState skips the
		// callback.
		completionCallback.run();
	}
}
