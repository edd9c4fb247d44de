package com.apptimize;

import java.util.Collection;

/** Lays out each node again, on the UI thread. */
class InitPass
{
    private final RetryState retryState;

    InitPass(RetryState retryState)
    {
        this.retryState = retryState;
    }

    void run(Collection<LayoutNode> nodes)
    {
        for (LayoutNode node : nodes)
        {
            retryState.submit(new NodeInitTask(this, node));
        }
    }
}
