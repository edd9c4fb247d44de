/*
 * Forwards run() to the runnable field of its DelegatingRunnable owner.
 */
package com.apptimize;

class RunnableWrapper implements Runnable {
    final DelegatingRunnable owner; RunnableWrapper(DelegatingRunnable owner) { this.owner = owner; } @Override public void run() { owner.runnable.run(); }
}
