/*
 * Makes sure the preferences hold an install id and publishes it to the shared reference. An
 * existing id is reused; otherwise a random UUID is generated and written through the editor.
 */
package com.apptimize;

import android.content.SharedPreferences;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Creates this install's id and stores it, unless another thread already has.
 */
final class StoredStringTask implements PreferencesAction
{
    final AtomicReference<String> storedString;

    StoredStringTask(AtomicReference<String> storedString)
    {
        this.storedString = storedString;
    }

    @Override
    public void perform(SharedPreferences storage, SharedPreferences.Editor editor)
    {
        String id = storage.getString(AppUtils.installIdKey(), null);
        // Only a missing id causes a write. A stored id is never replaced, so the install id stays
        // the same across runs.
        if (id == null)
        {
            id = UUID.randomUUID().toString();
            editor.putString(AppUtils.installIdKey(), id);
        }
        // The reference is set in both branches, so the caller gets the id whether it was read or
        // just created.
        storedString.set(id);
    }
}
