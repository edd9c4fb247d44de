/*
 * Reads the default custom attribute from the core and stores it in the AtomicReference the task
 * was given, so whoever holds that reference can read the value after the task has run.
 */
package com.apptimize;

import java.util.concurrent.atomic.AtomicReference;

class ReturnValueTask implements Runnable {
	private static final String[] lookupKeys = new String[]{
			decode(""),
			decode("")
	};

	final StringFetcher outer;
	final AtomicReference returnValue;

	ReturnValueTask(StringFetcher fetcher, AtomicReference reference) {
		outer = fetcher;
		returnValue = reference;
	}

	@Override
	public void run() {
		// If a log handler is installed and its logMessage returns true, the task stops before
		// reading anything, and the reference keeps its earlier value.
		if (Apptimize.logHandler != null &&
				Apptimize.logHandler.logMessage(
						ApptimizeOptions.LogLevel.VERBOSE, Apptimize.TAG, lookupKeys[1]))
		{
			return;
		}
		ApptimizeCore store = Apptimize.getCore();
		// With no core, the reference is left unchanged and the error message is logged.
		if (store != null) {
			// The cast requires a String value; any other type throws ClassCastException.
			returnValue.set((String) store.getScopedAttributes(AttributeType.CUSTOM).get(ApptimizeCore.defaultAttributeKey));
			// After a successful read, the error line is logged only when verbose is on.
			if (!Apptimize.verbose) return;
		}
		Logger.error(Apptimize.TAG, lookupKeys[0]);
	}

	// Reverses the XOR masking applied to string constants.
	private static String decode(String value) {
		char[] chars = value.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
				case 0:
					key = 112;
					break;
				case 1:
					key = 70;
					break;
				case 2:
					key = 48;
					break;
				case 3:
					key = 43;
					break;
				default:
					key = 57;
					break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}
}
