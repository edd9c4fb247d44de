/*
 * Applies the customer user id to the SDK's preferences through the editor it is handed, removing
 * the entry when the id is null.
 */
package com.apptimize;

import android.content.SharedPreferences;

/**
 * Stores the customer user id (null removes it).
 */
final class StoreSettingTask implements PreferencesAction
{
    final String value;

    StoreSettingTask(String value)
    {
        this.value = value;
    }

    @Override
    public void perform(SharedPreferences storage, SharedPreferences.Editor editor)
    {
        // Removing the key, rather than storing null, leaves no entry behind.
        if (value == null)
        {
            editor.remove(AppUtils.userIdKey());
        }
        else
        {
            editor.putString(AppUtils.userIdKey(), value);
        }
    }
}
