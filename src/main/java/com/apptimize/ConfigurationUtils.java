/*
 * Reads the smallest screen width, in dp, from an Android Configuration.
 */
package com.apptimize;

import android.content.res.Configuration;

class ConfigurationUtils {
    public static int getSmallestWidthDp(Configuration config) {
        return config.smallestScreenWidthDp;
    }
}
