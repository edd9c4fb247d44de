package com.apptimize;

class VariantTask implements Runnable {
	final boolean firstRun;
	final AbVariant abVariant;
	final ExperimentManager outer;

	VariantTask(ExperimentManager manager, AbVariant variant, boolean first) {
		outer = manager;
		abVariant = variant;
		firstRun = first;
	}

	@Override
	public void run() {
		ExperimentManager.applyVariant(outer, abVariant, firstRun);
	}
}
