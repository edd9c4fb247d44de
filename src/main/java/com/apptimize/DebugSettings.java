/*
 * Process-wide debug switch; the flag defaults to false until code sets it.
 */
package com.apptimize;

public class DebugSettings
{
    static boolean CALL_ORDER_CHECKS;
}
