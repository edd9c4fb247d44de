package com.apptimize;

import android.content.Context;

/**
 * The host app's name, sent with every request.
 */
class AppInfo
{
    final String name;

    AppInfo(Context context)
    {
        this.name = String.valueOf(context.getPackageManager().getApplicationLabel(context.getApplicationInfo()));
    }
}
