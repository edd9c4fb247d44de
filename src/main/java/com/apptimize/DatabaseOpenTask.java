/*
 * Opens the worker's database for writing, with its opening flag true only during that call.
 */
package com.apptimize;

class DatabaseOpenTask
implements Runnable {
	final DatabaseWorker owner;

	DatabaseOpenTask(final DatabaseWorker worker) {
		owner = worker;
	}

	@Override
	public void run() {
		owner.database.opening = true;
		try {
			owner.database.getWritableDatabase();
		} finally {
			// Cleared in finally, so the flag drops even when opening throws.
			owner.database.opening = false;
		}
	}
}
