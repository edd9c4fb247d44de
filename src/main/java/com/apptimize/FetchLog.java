/*
 * Holds a log tag, the simple name of this class.
 */
package com.apptimize;

final class FetchLog
{
    static final String TAG = FetchLog.class.getSimpleName();
}
