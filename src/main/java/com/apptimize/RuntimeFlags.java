package com.apptimize;

/**
 * Process-wide switches read by the logging, checksum and config code.
 */
public class RuntimeFlags
{
    static boolean UNINSTALL;
    static boolean debugChecksEnabled;
    static boolean fileLogging;
}
