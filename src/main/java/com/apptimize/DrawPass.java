package com.apptimize;

import java.util.Collection;

/** Redraws each node, on the UI thread. */
class DrawPass
{
    private final RetryState retryState;

    DrawPass(RetryState retryState)
    {
        this.retryState = retryState;
    }

    void run(Collection<LayoutNode> nodes)
    {
        for (LayoutNode node : nodes)
        {
            retryState.submit(new NodeDrawTask(this, node));
        }
    }
}
