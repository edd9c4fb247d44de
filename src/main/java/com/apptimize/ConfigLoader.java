/*
 * Fills a given ConfigData with the api key from the app's manifest meta-data, read through the
 * package manager under the name in keys[0]. The same object comes back, so callers may chain or
 * ignore the return value.
 */
package com.apptimize;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

/**
 * Reads the api key from the app's manifest meta-data.
 */
final class ConfigLoader
{
    private static final String TAG = ConfigLoader.class.getSimpleName();
    private static final String[] keys = { "" };

    static ConfigData load(Context context, ConfigData data)
    {
        try
        {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            // The key is set only when meta-data exists and holds a non-null string under keys[0];
            // otherwise any key already in data stays.
            if (info.metaData != null && info.metaData.getString(keys[0]) != null)
            {
                data.setApiKey(info.metaData.getString(keys[0]));
            }
        }
        catch (PackageManager.NameNotFoundException e)
        {
            // A missing package is only logged, and data is returned unchanged.
            Logger.warn(TAG, e.getMessage(), e);
        }
        return data;
    }
}
