package com.apptimize;

import android.content.SharedPreferences;

/**
 * A change to the SDK's preferences; PreferencesOwner.execute commits the editor afterwards.
 */
interface PreferencesAction
{
    void perform(SharedPreferences storage, SharedPreferences.Editor editor);
}
