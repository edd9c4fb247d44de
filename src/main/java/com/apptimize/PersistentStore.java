/*
 * Reads and writes a single JSON object in a named file under the app's files directory, with both
 * methods synchronized on the instance. A read treats a missing, unreadable or unparsable file as
 * no document. A write goes through a temporary file that is then renamed over the target.
 */
package com.apptimize;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One JSON document kept in a file of the app's private storage.
 */
class PersistentStore
{
    private static final String TAG = PersistentStore.class.getSimpleName();

    private final File file;

    PersistentStore(Context context, String name)
    {
        this.file = new File(context.getFilesDir(), name);
    }

    /**
     * The stored document, or null when nothing (readable) is stored.
     */
    public synchronized JSONObject read()
    {
        if (!file.exists())
        {
            return null;
        }
        try
        {
            InputStream in = new FileInputStream(file);
            try
            {
                // The buffer is sized from the file's length. The loop keeps reading because one
                // read call may return fewer bytes, and it stops early at end of stream, so only
                // the bytes actually read are parsed.
                byte[] data = new byte[(int) file.length()];
                int read = 0;
                while (read < data.length)
                {
                    int count = in.read(data, read, data.length - read);
                    if (count < 0)
                    {
                        break;
                    }
                    read += count;
                }
                return new JSONObject(new String(data, 0, read, StandardCharsets.UTF_8));
            }
            finally
            {
                in.close();
            }
        }
        catch (IOException e)
        {
            Logger.warn(TAG, file.getName(), e);
        }
        catch (JSONException e)
        {
            Logger.warn(TAG, file.getName(), e);
        }
        return null;
    }

    /**
     * Replaces the stored document; null removes it.
     */
    public synchronized void write(JSONObject document)
    {
        if (document == null)
        {
            file.delete();
            return;
        }
        // Writing to a sibling file ending in '~' and then renaming it means a failed write leaves
        // the old document in place, not a half-written one.
        File temp = new File(file.getPath() + '~');
        try
        {
            OutputStream out = new FileOutputStream(temp);
            try
            {
                out.write(document.toString().getBytes(StandardCharsets.UTF_8));
            }
            finally
            {
                out.close();
            }
            if (!temp.renameTo(file))
            {
                // A failed rename is only logged: the temporary file is left behind and the old
                // document stays.
                Logger.warn(TAG, file.getName());
            }
        }
        catch (IOException e)
        {
            Logger.warn(TAG, file.getName(), e);
        }
    }
}
