package com.apptimize;

/**
 * Sets the customer user id on the SDK thread.
 */
final class CustomerUserIdAction implements Runnable
{
    final CustomerUserIdTask outer;

    CustomerUserIdAction(CustomerUserIdTask outer)
    {
        this.outer = outer;
    }

    @Override
    public void run()
    {
        ApptimizeCore core = Apptimize.getCore();
        if (core != null)
        {
            core.setUserId(outer.customerUserId);
        }
    }
}
