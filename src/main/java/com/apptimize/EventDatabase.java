/*
 * SQLite store for the event log: an events table whose ids give insertion order, and a state
 * table of JSON rows keyed by name, used here under the SyncManager tag. Whole-log reads and
 * counts go straight to the readable database, while writes go through the Transaction that open()
 * returns: beginRead or beginWrite starts a transaction, the caller marks it successful, and end()
 * commits it or rolls it back. removeSent deletes by count from the oldest end, so it relies on
 * the sent batch being the oldest rows.
 */
package com.apptimize;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The durable event log: stored events in the order they were added, and the saved state of the last one.
 */
class EventDatabase extends DatabaseWorker.Database
{
    private static final int VERSION = 1;

    EventDatabase(Context context)
    {
        // The class name serves as the database name, and VERSION decides whether onCreate or
        // onUpgrade runs.
        super(context, EventDatabase.class.getName(), VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db)
    {
        // AUTOINCREMENT keeps ids rising even after deletes, so ordering by id gives the order
        // events were added.
        db.execSQL("CREATE TABLE events (id INTEGER PRIMARY KEY AUTOINCREMENT, json TEXT NOT NULL)");
        // name is the primary key, so there is at most one state row per name.
        db.execSQL("CREATE TABLE state (name TEXT PRIMARY KEY, json TEXT NOT NULL)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
        // there is only the first version of the schema
    }

    /**
     * Opens a session; its read or write side begins a transaction that its {@code end()} closes.
     */
    Session open()
    {
        return new Transaction(getWritableDatabase());
    }

    /**
     * All stored events, oldest first.
     */
    List<JSONObject> readEvents()
    {
        List<JSONObject> events = new ArrayList<JSONObject>();
        Cursor cursor = getReadableDatabase().rawQuery("SELECT json FROM events ORDER BY id", null);
        try
        {
            while (cursor.moveToNext())
            {
                try
                {
                    // A row that fails to parse is reported and skipped, so the list can be
                    // shorter than count().
                    events.add(new JSONObject(cursor.getString(0)));
                }
                catch (JSONException e)
                {
                    Logger.reportException(SyncManager.TAG, String.valueOf(e.getMessage()), e);
                }
            }
        }
        finally
        {
            cursor.close();
        }
        return events;
    }

    int count()
    {
        return (int) DatabaseUtils.queryNumEntries(getReadableDatabase(), "events");
    }

    private static final class Transaction implements Session, SdkEventListener
    {
        private final SQLiteDatabase db;

        Transaction(SQLiteDatabase db)
        {
            this.db = db;
        }

        @Override
        public StorageSession beginRead()
        {
            db.beginTransaction();
            // The read and write sides are this same object; only the interface handed back
            // differs.
            return this;
        }

        @Override
        public SdkEventListener beginWrite()
        {
            db.beginTransaction();
            return this;
        }

        @Override
        public void release()
        {
            // Ends a transaction only when one is open, so calling it after end() or with no begin
            // does nothing.
            if (db.inTransaction())
            {
                db.endTransaction();
            }
        }

        @Override
        public JSONObject readState() throws JSONException
        {
            Cursor cursor = db.rawQuery("SELECT json FROM state WHERE name = ?", new String[] { SyncManager.TAG });
            try
            {
                return cursor.moveToFirst() ? new JSONObject(cursor.getString(0)) : null;
            }
            finally
            {
                cursor.close();
            }
        }

        @Override
        public int eventCount()
        {
            return (int) DatabaseUtils.queryNumEntries(db, "events");
        }

        @Override
        public void setSuccessful()
        {
            db.setTransactionSuccessful();
        }

        @Override
        public void end()
        {
            // Without a prior setSuccessful, endTransaction rolls back every change made since the
            // begin.
            db.endTransaction();
        }

        @Override
        public void insertEvent(String event)
        {
            ContentValues values = new ContentValues();
            values.put("json", event);
            db.insertOrThrow("events", null, values);
        }

        @Override
        public void putState(String name, String state)
        {
            ContentValues values = new ContentValues();
            values.put("name", name);
            values.put("json", state);
            // CONFLICT_REPLACE overwrites an existing row of the same name, so only the latest
            // state is kept.
            db.insertWithOnConflict("state", null, values, SQLiteDatabase.CONFLICT_REPLACE);
        }

        @Override
        public void insertEvents(List<JsonFields> events)
        {
            for (JsonFields event : events)
            {
                try
                {
                    insertEvent(event.payload().toString());
                }
                catch (JSONException e)
                {
                    // An event whose payload can't be built is reported and left out; the rest of
                    // the batch is still inserted.
                    Logger.reportException(SyncManager.TAG, String.valueOf(e.getMessage()), e);
                }
            }
        }

        /**
         * Removes a sent batch: the oldest stored events, as many as were sent.
         */
        @Override
        public void removeSent(List<JSONObject> events)
        {
            // Only the list's size is used: for 3 sent events the 3 lowest ids are deleted,
            // whatever those rows hold.
            db.execSQL("DELETE FROM events WHERE id IN (SELECT id FROM events ORDER BY id LIMIT ?)",
                    new Object[] { events.size() });
        }
    }
}
