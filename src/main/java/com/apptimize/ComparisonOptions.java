package com.apptimize;

/**
 * Options of a {@link MapComparator} comparison; the default options compare every entry.
 */
public class ComparisonOptions
{
    public ComparisonOptions()
    {
    }
}
