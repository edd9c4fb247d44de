/*
 * Captures the package name and the app version from AppUtils once, in forContext, and returns
 * those same values afterwards without reading the context again.
 */
package com.apptimize;

import android.content.Context;

/**
 * The host app's package and version, read once at start.
 */
final class AppContextInfo
{
    private final String packageName;
    private final String versionName;

    private AppContextInfo(String packageName, String versionName)
    {
        this.packageName = packageName;
        this.versionName = versionName;
    }

    /**
     * The only way to build one, as the constructor is private.
     */
    static AppContextInfo forContext(Context context)
    {
        return new AppContextInfo(context.getPackageName(), AppUtils.getAppVersion(context));
    }

    String getPackageName()
    {
        return packageName;
    }

    String getVersionName()
    {
        return versionName;
    }
}
