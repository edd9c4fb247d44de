/*
 * Runnable that, when run, sets its owner's reference to null, dropping whatever it held.
 */
package com.apptimize;

class ClearTask implements Runnable {
    final ReferenceHolder owner;

    ClearTask(ReferenceHolder owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        this.owner.reference.set(null);
    }
}
