/*
 * Makes sync attempts through the controller when the environment's config is enabled, and reports
 * a failure when no attempt succeeds. finish runs after any enabled run, whether an attempt
 * succeeded or not.
 */
package com.apptimize;

class EnvironmentCheckTask implements Runnable {
	private static final String logTag;
	final ProxyConfig env;
	final SyncController controller;

	static {
		logTag = decode("");
	}

	EnvironmentCheckTask(SyncController controller, ProxyConfig environment) {
		this.controller = controller;
		env = environment;
	}

	@Override
	public void run() {
		boolean flowFlag;
		boolean succeeded;
		flowFlag = EventBase.flag;
		// A disabled config returns before any attempt, so neither handleFailure nor finish runs.
		if (!env.getConfig().isEnabled()) return;
		succeeded = false;
		// Up to two attempts; stops after the first success.
		for (int i = 0; i < 2; i++) {
			if (controller.attempt()) {
				succeeded = true;
				// When EventBase.flag is set, the next check ends the loop after its first pass
				// whatever the result, so at most one attempt is made.
				if (!flowFlag) break;
			}
			if (flowFlag) break;
		}
		// handleFailure runs only when no attempt succeeded, and always before finish.
		if (!succeeded) {
			Logger.warn(SyncController.TAG, logTag);
			controller.handleFailure();
		}
		controller.finish();
	}

	// Reverses the XOR masking applied to string constants.
	private static String decode(String value) {
		char[] chars = value.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
				case 0:
					key = 22;
					break;
				case 1:
					key = 93;
					break;
				case 2:
					key = 92;
					break;
				case 3:
					key = 48;
					break;
				default:
					key = 22;
					break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}
}
