/*
 * Fills the shared reference with a StorageHandle parsed from the named file, or leaves it
 * untouched when there is nothing to read; read and write use one text format.
 */
package com.apptimize;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Date;

/**
 * Reads a record file from the files directory (first line: time in ms, rest: details). With
 * {@code create}, it returns the record found there (else the new one) and writes a new record
 * with the current time. Files are never deleted here.
 */
final class FileLoadTask implements Runnable
{
    private static final String TAG = FileLoadTask.class.getSimpleName();
    private static final Charset UTF8 = StandardCharsets.UTF_8;

    final Context context;
    final String name;
    final java.util.concurrent.atomic.AtomicReference<StorageHandle> result;
    final boolean create;

    FileLoadTask(Context context, String name, java.util.concurrent.atomic.AtomicReference<StorageHandle> result, boolean create)
    {
        this.context = context;
        this.name = name;
        this.result = result;
        this.create = create;
    }

    @Override
    public void run()
    {
        File file = StorageUtils.getFile(context, name);
        // With no regular file, return at once unless creating at a path that does not exist, so a
        // directory at that path is never written.
        if (!file.isFile() && (!create || file.exists()))
        {
            return;
        }
        // An unreadable or unparsable file also counts as absent here.
        StorageHandle existing = file.isFile() ? read(file) : null;
        if (create)
        {
            StorageHandle created = new StorageHandle(new Date(), "");
            write(file, created);
            // The file now holds the new time and empty details, but the caller still gets the
            // older record.
            result.set(existing != null ? existing : created);
        }
        else
        {
            // This can set null when the file exists but failed to parse.
            result.set(existing);
        }
    }

    private static StorageHandle read(File file)
    {
        FileInputStream in = null;
        try
        {
            in = new FileInputStream(file);
            String text = new String(CryptoUtil.readAllBytes(in), UTF8);
            // The text splits at the first newline: "1000\nabc" gives time 1000 and details "abc";
            // with no newline all text is the time and details are empty.
            int end = text.indexOf('\n');
            String time = end < 0 ? text : text.substring(0, end);
            String details = end < 0 ? "" : text.substring(end + 1);
            // trim drops a trailing carriage return or spaces, and a non-numeric time throws
            // NumberFormatException, caught below.
            return new StorageHandle(new Date(Long.parseLong(time.trim())), details);
        }
        catch (IOException | NumberFormatException e)
        {
            // A failed read is only logged; the null return makes callers treat the file as
            // missing.
            Logger.warn(TAG, file.getName(), e);
            return null;
        }
        finally
        {
            close(in);
        }
    }

    private static void write(File file, StorageHandle record)
    {
        FileOutputStream out = null;
        try
        {
            out = new FileOutputStream(file);
            // Writes the same layout that read expects: the millisecond time, a newline, then the
            // details.
            out.write((record.getDate().getTime() + "\n" + record.getDetails()).getBytes(UTF8));
        }
        catch (IOException e)
        {
            // A failed write is only logged, and run still sets its result.
            Logger.warn(TAG, file.getName(), e);
        }
        finally
        {
            close(out);
        }
    }

    private static void close(java.io.Closeable stream)
    {
        // The stream is null when opening it failed, so there is nothing to close.
        if (stream != null)
        {
            try
            {
                stream.close();
            }
            catch (IOException ignored)
            {
            }
        }
    }
}
