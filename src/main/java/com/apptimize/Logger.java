/*
 * Sends every log call to android.util.Log at the level it names. The many aliases (d, i, logInfo,
 * severe, exception and the rest) all reach write, which chooses the Log method from the level.
 * Only the report* methods also pass the level's name, tag, message and throwable to JsonLogger.
 * userMessage skips write and logs at warning level. No method here filters messages by a
 * configured level.
 */
package com.apptimize;

import android.util.Log;

/**
 * The SDK's one static logger; the report* calls also hand the message to JsonLogger (the remote log).
 */
public final class Logger
{
    /** Flow counters; they stay 0 and are no log level. */
    static int count;
    static int counter;
    static int flag;
    static int mode;

    static void write(ApptimizeOptions.LogLevel msgLevel, String tag, String msg, Throwable t)
    {
        // Every caller in this class passes a constant level, so the switch never receives null.
        switch (msgLevel)
        {
            case VERBOSE:
                Log.v(tag, msg, t);
                break;
            case DEBUG:
                Log.d(tag, msg, t);
                break;
            case INFO:
                Log.i(tag, msg, t);
                break;
            case WARNING:
                Log.w(tag, msg, t);
                break;
            // ERROR and any level not listed above fall here, so no message goes unlogged.
            default:
                Log.e(tag, msg, t);
                break;
        }
    }

    private static void report(ApptimizeOptions.LogLevel msgLevel, String tag, String msg, Throwable t)
    {
        // The local line is written first, so it is already out if JsonLogger then throws.
        write(msgLevel, tag, msg, t);
        // name() gives the enum constant's name, so JsonLogger gets WARNING from reportWarning and
        // ERROR from the other three report methods.
        JsonLogger.report(msgLevel.name(), tag, msg, t);
    }

    public static void verbose(String tag, String msg) { write(ApptimizeOptions.LogLevel.VERBOSE, tag, msg, null); }
    /**
     * trace writes exactly what verbose writes.
     */
    public static void trace(String tag, String msg) { write(ApptimizeOptions.LogLevel.VERBOSE, tag, msg, null); }

    public static void debug(String tag, String msg) { write(ApptimizeOptions.LogLevel.DEBUG, tag, msg, null); }
    public static void debug(String tag, String msg, Throwable t) { write(ApptimizeOptions.LogLevel.DEBUG, tag, msg, t); }
    /**
     * The one-letter forms follow android.util.Log's method names and only delegate.
     */
    public static void d(String tag, String msg) { debug(tag, msg); }
    public static void d(String tag, String msg, Throwable t) { debug(tag, msg, t); }

    public static void info(String tag, String msg) { write(ApptimizeOptions.LogLevel.INFO, tag, msg, null); }
    public static void info(String tag, String msg, Throwable t) { write(ApptimizeOptions.LogLevel.INFO, tag, msg, t); }
    public static void i(String tag, String msg) { info(tag, msg); }
    public static void i(String tag, String msg, Throwable t) { info(tag, msg, t); }
    /**
     * logInfo, notice, note and log all write at INFO with no throwable.
     */
    public static void logInfo(String tag, String msg) { info(tag, msg); }
    public static void notice(String tag, String msg) { info(tag, msg); }
    public static void note(String tag, String msg) { info(tag, msg); }
    public static void log(String tag, String msg) { info(tag, msg); }

    public static void warn(String tag, String msg) { write(ApptimizeOptions.LogLevel.WARNING, tag, msg, null); }
    public static void warn(String tag, String msg, Throwable t) { write(ApptimizeOptions.LogLevel.WARNING, tag, msg, t); }
    public static void warning(String tag, String msg) { warn(tag, msg); }
    public static void logWarning(String tag, String msg) { warn(tag, msg); }
    public static void logWarning(String tag, String msg, Throwable t) { warn(tag, msg, t); }
    /**
     * warnWithCause behaves the same as the three-argument warn.
     */
    public static void warnWithCause(String tag, String msg, Throwable t) { warn(tag, msg, t); }

    /** A message meant for the app's developer: shown whatever the level. */
    public static void userMessage(String tag, String msg) { Log.w(tag, msg); }

    /**
     * ERROR has no case of its own in write, so it reaches Log.e through the default branch.
     */
    public static void error(String tag, String msg) { write(ApptimizeOptions.LogLevel.ERROR, tag, msg, null); }
    public static void error(String tag, String msg, Throwable t) { write(ApptimizeOptions.LogLevel.ERROR, tag, msg, t); }
    public static void severe(String tag, String msg) { error(tag, msg); }
    public static void severe(String tag, String msg, Throwable t) { error(tag, msg, t); }
    public static void critical(String tag, String msg, Throwable t) { error(tag, msg, t); }
    public static void logError(String tag, String msg) { error(tag, msg); }
    public static void logError(String tag, String msg, Throwable t) { error(tag, msg, t); }
    public static void logException(String tag, String msg, Throwable t) { error(tag, msg, t); }
    public static void exception(String tag, String msg, Throwable t) { error(tag, msg, t); }
    /**
     * Every error alias, with or without a throwable, ends in the same Log.e call.
     */
    public static void errorWithCause(String tag, String msg, Throwable t) { error(tag, msg, t); }

    public static void reportWarning(String tag, String msg, Throwable t) { report(ApptimizeOptions.LogLevel.WARNING, tag, msg, t); }
    public static void reportError(String tag, String msg, Throwable t) { report(ApptimizeOptions.LogLevel.ERROR, tag, msg, t); }
    /**
     * reportException and reportFailure behave the same as reportError.
     */
    public static void reportException(String tag, String msg, Throwable t) { report(ApptimizeOptions.LogLevel.ERROR, tag, msg, t); }
    public static void reportFailure(String tag, String msg, Throwable t) { report(ApptimizeOptions.LogLevel.ERROR, tag, msg, t); }
}
