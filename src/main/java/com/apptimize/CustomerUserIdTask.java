package com.apptimize;

final class CustomerUserIdTask implements Runnable {
    final String customerUserId;

    CustomerUserIdTask(String str) {
        this.customerUserId = str;
    }

    @Override
    public void run() {
        TaskRunner.execute(new CustomerUserIdAction(this));
    }
}
