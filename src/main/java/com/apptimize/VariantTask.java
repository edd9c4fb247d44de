/*
 * Deferred call that passes one variant and its captured first-run flag to
 * ExperimentManager.fireRunListener.
 */
package com.apptimize;

class VariantTask implements Runnable {
	final boolean firstRun;
	final VariantInfo assignment;
	final ExperimentManager outer;

	VariantTask(ExperimentManager manager, VariantInfo variant, boolean first) {
		outer = manager;
		assignment = variant;
		firstRun = first;
	}

	@Override
	public void run() {
		ExperimentManager.fireRunListener(outer, assignment, firstRun);
	}
}
