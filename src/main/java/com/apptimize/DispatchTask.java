package com.apptimize;

class DispatchTask implements Runnable {
    final ConfigManager configManager;

    DispatchTask(ConfigManager configManager) {
        this.configManager = configManager;
    }

    @Override
    public void run() {
        BuildFlags.runSafely(ConfigManager.TAG, new DispatchAction(this));
    }
}
