package com.apptimize;

class VariantTask implements Runnable {
	final boolean firstRun;
	final VariantInfo abVariant;
	final ExperimentManager outer;

	VariantTask(ExperimentManager manager, VariantInfo variant, boolean first) {
		outer = manager;
		abVariant = variant;
		firstRun = first;
	}

	@Override
	public void run() {
		ExperimentManager.access$1400(outer, abVariant, firstRun);
	}
}
