package com.apptimize;

import java.util.Arrays;
import java.util.HashMap;

/**
 * Details of a replayed call whose result differs between processes, for ErrorSink.report.
 */
final class MismatchReport extends HashMap<String, Object>
{
    // The keys are hidden like the code's other strings.
    private static final String[] KEYS = { "", "", "", "", "" };

    MismatchReport(String channel, String method, Object[] args, long reportedValue, long localValue)
    {
        put(KEYS[0], channel);
        put(KEYS[1], method);
        put(KEYS[2], Arrays.toString(args));
        put(KEYS[3], reportedValue);
        put(KEYS[4], localValue);
    }
}
