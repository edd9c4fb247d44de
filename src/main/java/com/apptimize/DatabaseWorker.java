package com.apptimize;

import android.content.Context;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Owns the SDK's SQLite database, which DatabaseOpenTask opens off the main thread.
 */
class DatabaseWorker
{
    final EventDatabase database;

    DatabaseWorker(EventDatabase database)
    {
        this.database = database;
    }

    /** The database helper; {@code opening} is set while DatabaseOpenTask opens it. */
    abstract static class Database extends SQLiteOpenHelper
    {
        volatile boolean opening;

        Database(Context context, String name, int version)
        {
            super(context, name, null, version);
        }
    }
}
