/*
 * Declares a long checksum and three hooks, which ConfigManager implements as empty methods.
 */
package com.apptimize;

public interface SyncCallbacks {
	long getChecksum();
	void start();
	void stop();
	void reset();
}
