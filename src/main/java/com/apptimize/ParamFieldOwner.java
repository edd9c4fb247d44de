package com.apptimize;

/**
 * Holds the processed listener that LogVerboseTask removes.
 */
final class ParamFieldOwner
{
    final Apptimize.OnExperimentsProcessedListener val$l;

    ParamFieldOwner(Apptimize.OnExperimentsProcessedListener listener)
    {
        this.val$l = listener;
    }
}
