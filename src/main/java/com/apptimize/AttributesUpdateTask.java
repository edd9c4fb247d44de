package com.apptimize;

class AttributesUpdateTask implements Runnable {
	final Runnable completionCallback;
	final ExperimentManager outer;
	final ExperimentResults resultsV3;
	final boolean needAttributesUpdateEntry;

	AttributesUpdateTask(ExperimentManager manager, boolean needUpdate, ExperimentResults results, Runnable runnable) {
		outer = manager;
		needAttributesUpdateEntry = needUpdate;
		resultsV3 = results;
		completionCallback = runnable;
	}

	@Override
	public void run() {
		ExperimentManager.updateResults(outer, needAttributesUpdateEntry, resultsV3);
		completionCallback.run();
	}
}
