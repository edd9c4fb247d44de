package com.apptimize;

class ChecksumRunnable implements Runnable {
  final ServiceConnector connector;
  final String name;
  final long msgChecksum;
  final long myChecksum;

  ChecksumRunnable(ServiceConnector connector, String name, long msgChecksum, long myChecksum) {
    this.connector = connector;
    this.name = name;
    this.msgChecksum = msgChecksum;
    this.myChecksum = myChecksum;
  }

  @Override public void run() {
    BuildFlags.execute(ServiceConnector.tag, new ChecksumCheckTask(this));
  }
}
