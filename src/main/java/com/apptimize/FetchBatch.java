package com.apptimize;

import java.util.Set;
import java.util.concurrent.Executor;

/**
 * A batch of name fetches reporting to one parent.
 */
class FetchBatch
{
    final Parent parent;

    FetchBatch(Parent parent)
    {
        this.parent = parent;
    }

    /**
     * Receives the fetched names and runs the batch's completion on its executor.
     */
    abstract static class Parent
    {
        final Executor callbackExecutor;

        Parent(Executor callbackExecutor)
        {
            this.callbackExecutor = callbackExecutor;
        }

        abstract void onActionsFetched(String url, Set<String> names);
    }
}
