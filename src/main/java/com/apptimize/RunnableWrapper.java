package com.apptimize;

class RunnableWrapper implements Runnable {
    final RunnableHolder owner; RunnableWrapper(RunnableHolder owner) { this.owner = owner; } @Override public void run() { owner.runnable.run(); }
}
