package com.apptimize;

/**
 * A code-block test: baseline() is the original code; each variant is a public no-argument method
 * named after the variant.
 */
public abstract class ApptimizeTest
{
    public abstract void baseline();
}
