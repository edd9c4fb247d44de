package com.apptimize;

import android.os.Build;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Small shared helpers: null-safe equality, state markers and the app/device part of the user agent.
 */
final class Objects
{
    private static final AtomicLong lastMarker = new AtomicLong(System.currentTimeMillis());
    private static volatile AppContextInfo sessionInfo;

    static boolean areEqual(Object a, Object b)
    {
        return a == null ? b == null : a.equals(b);
    }

    /** A new id, never handed out before in this process, that marks a stored state. */
    static Long newMarker()
    {
        return Long.valueOf(lastMarker.incrementAndGet());
    }

    static void setSessionInfo(AppContextInfo info)
    {
        sessionInfo = info;
    }

    /** The app and device part of the user agent (app package and version, OS release, model). */
    static String userAgentPart()
    {
        AppContextInfo info = sessionInfo;
        String app = info == null ? "" : info.getPackageName() + ' ' + info.getVersionName() + ' ';
        return app + Build.VERSION.RELEASE + ' ' + Build.MODEL;
    }
}
