package com.apptimize;

public interface SyncCallbacks {
	long getChecksum();
	void onStart();
	void onStop();
	void onReset();
}
