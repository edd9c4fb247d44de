/*
 * Holds one static int for the package, zero until set.
 */
package com.apptimize;

public class FeatureFlags
{
    static int flag;
}
