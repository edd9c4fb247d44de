package com.apptimize;

import java.util.Map;

/**
 * Takes the SDK's error reports (ProxyConfig.getErrorReporter()): each one is logged with its code and details.
 */
class ErrorSink
{
    private static final String TAG = ErrorSink.class.getSimpleName();

    void report(ErrorCode code)
    {
        Logger.error(TAG, code.name(), null);
    }

    void report(ErrorCode code, Map<String, Object> details)
    {
        Logger.error(TAG, code.name() + details, null);
    }

    void report(ErrorCode code, Throwable cause)
    {
        Logger.error(TAG, code.name(), cause);
    }
}
