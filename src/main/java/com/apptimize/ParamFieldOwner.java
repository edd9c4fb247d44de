package com.apptimize;

/**
 * Holds the processed listener that LogVerboseTask removes.
 */
final class ParamFieldOwner
{
    final Apptimize.OnExperimentsProcessedListener listener;

    ParamFieldOwner(Apptimize.OnExperimentsProcessedListener listener)
    {
        this.listener = listener;
    }
}
