/*
 * Lets a Worker's process step be scheduled wherever a Runnable is accepted.
 */
package com.apptimize;

class WorkerRunnable implements Runnable {
    final Worker owner;

    WorkerRunnable(Worker owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        this.owner.process();
    }
}
