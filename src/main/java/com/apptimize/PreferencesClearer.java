/*
 * A preferences action that calls clear on the supplied editor, removing all entries once the
 * editor's changes are applied.
 */
package com.apptimize;

import android.content.SharedPreferences;

class PreferencesClearer implements PreferencesAction
{
    final PreferencesOwner owner;

    PreferencesClearer(PreferencesOwner owner)
    {
        this.owner = owner;
    }

    @Override
    public void perform(SharedPreferences storage, SharedPreferences.Editor editor)
    {
        editor.clear();
    }
}
