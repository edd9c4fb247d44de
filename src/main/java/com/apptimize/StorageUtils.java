package com.apptimize;

import android.content.Context;
import android.os.StrictMode;

import java.io.File;
import java.util.concurrent.atomic.AtomicReference;

public class StorageUtils {

    public static final String TAG = StorageUtils.class.getSimpleName();

    /**
     * Returns the files directory, allowing disk reads under StrictMode for this call.
     *
     * @param context the context
     * @return File directory returned from getFilesDir()
     */
    public static File getFilesDir(final Context context) {
        final StrictMode.ThreadPolicy origPolicy = StrictMode.allowThreadDiskReads();
        try {
            return context.getFilesDir();
        } finally {
            StrictMode.setThreadPolicy(origPolicy);
        }
    }

    /**
     * Returns the file with the given name inside the files directory.
     *
     * @param context the context
     * @param filename The name of the file
     * @return The new File generated
     */
    public static File getFile(final Context context, final String filename) {
        return new File(getFilesDir(context), filename);
    }

    private static StorageHandle load(final Context context,
                                      final ProxyConfig environment,
                                      final String fileName,
                                      final boolean create) {
        final AtomicReference<StorageHandle> retval = new AtomicReference<StorageHandle>(null);
        final StrictMode.ThreadPolicy policy = StrictMode.allowThreadDiskWrites();
        try {
            environment.getWorker().runBlocking(new FileLoadTask(context, fileName, retval, create));
        } finally {
            StrictMode.setThreadPolicy(policy);
        }

        return retval.get();
    }

    public static StorageHandle loadOrCreate(final Context context, final ProxyConfig environment, final String fileName) {
        return load(context, environment, fileName, true);
    }

    public static StorageHandle loadExisting(final Context context, final ProxyConfig environment, final String fileName) {
        return load(context, environment, fileName, false);
    }
}
