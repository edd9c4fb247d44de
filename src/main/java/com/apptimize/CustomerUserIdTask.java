/*
 * Runnable that passes its stored customer user id to a CustomerUserIdAction executed through
 * TaskRunner.
 */
package com.apptimize;

final class CustomerUserIdTask implements Runnable {
    final String customerUserId;

    CustomerUserIdTask(String customerUserId) {
        this.customerUserId = customerUserId;
    }

    @Override
    public void run() {
        TaskRunner.execute(new CustomerUserIdAction(this));
    }
}
