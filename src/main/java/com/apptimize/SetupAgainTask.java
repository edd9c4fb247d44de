/*
 * Posts a SetupAgainStep that wraps this task to TaskRunner, so the real work runs as a later
 * step.
 */
package com.apptimize;

final class SetupAgainTask implements Runnable {
	final boolean setupAgain;

	SetupAgainTask(boolean again) {
		setupAgain = again;
	}

	@Override
	public void run() {
		TaskRunner.post(new SetupAgainStep(this));
	}
}
