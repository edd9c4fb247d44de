package com.apptimize;

/**
 * The variant of an experiment that the user is enrolled in.
 */
interface VariantInfo
{
    String testName();

    String variantName();

    Long variantId();

    Long testId();

    Long revision();

    /** The participation sequence of the variant, or -1 when it has none. */
    int sequence();

    Long startTime();
}
