/*
 * Runnable that runs a DispatchAction for its ConfigManager inside BuildFlags.runGuarded, tagged
 * with ConfigManager.TAG.
 */
package com.apptimize;

class DispatchTask implements Runnable {
    final ConfigManager configManager;

    DispatchTask(ConfigManager configManager) {
        this.configManager = configManager;
    }

    @Override
    public void run() {
        BuildFlags.runGuarded(ConfigManager.TAG, new DispatchAction(this));
    }
}
