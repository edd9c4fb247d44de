package com.apptimize;

class AttributesUpdateTask implements Runnable {
	final Runnable completionCallback;
	final ExperimentManager outer;
	final RequestData resultsV3;
	final boolean needAttributesUpdateEntry;

	AttributesUpdateTask(ExperimentManager manager, boolean needUpdate, RequestData results, Runnable runnable) {
		outer = manager;
		needAttributesUpdateEntry = needUpdate;
		resultsV3 = results;
		completionCallback = runnable;
	}

	@Override
	public void run() {
		ExperimentManager.access$400(outer, needAttributesUpdateEntry, resultsV3);
		completionCallback.run();
	}
}
