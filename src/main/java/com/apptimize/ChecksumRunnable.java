/*
 * Carries a connector, a name and two checksums to another thread, where run hands itself to a
 * ChecksumCheckTask under BuildFlags.runGuarded with the connector's tag.
 */
package com.apptimize;

class ChecksumRunnable implements Runnable {
  final ApptimizeServiceConnector connector;
  final String name;
  final long msgChecksum;
  final long myChecksum;

  ChecksumRunnable(ApptimizeServiceConnector connector, String name, long msgChecksum, long myChecksum) {
    this.connector = connector;
    this.name = name;
    this.msgChecksum = msgChecksum;
    this.myChecksum = myChecksum;
  }

  @Override public void run() {
    BuildFlags.runGuarded(ApptimizeServiceConnector.tag, new ChecksumCheckTask(this));
  }
}
