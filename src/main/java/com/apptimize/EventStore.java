package com.apptimize;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

/**
 * Built events waiting to be written to the {@link EventDatabase}, and the state saved with them.
 */
class EventStore
{
    private final EventDatabase database;
    private final List<JsonFields> pending = new ArrayList<JsonFields>();

    /** the last event added; its payload is the saved state */
    private JsonFields last;
    /** how many pending events the open write holds */
    private int written;
    private boolean closed;

    EventStore(EventDatabase database)
    {
        this.database = database;
    }

    public synchronized void add(JsonFields event)
    {
        pending.add(event);
        last = event;
    }

    public synchronized int pendingCount()
    {
        return pending.size();
    }

    /**
     * Writes the pending events and the state into the session; they leave the pending list on {@link #onCommitted()}.
     */
    public synchronized void writeState(SdkEventListener session)
    {
        written = pending.size();
        session.insertEvents(new ArrayList<JsonFields>(pending));
        if (last != null)
        {
            try
            {
                session.putState(SyncManager.TAG, last.payload().toString());
            }
            catch (JSONException e)
            {
                Logger.reportException(SyncManager.TAG, String.valueOf(e.getMessage()), e);
            }
        }
    }

    public synchronized void onCommitted()
    {
        pending.subList(0, written).clear();
        written = 0;
    }

    /**
     * Writes the pending events to the database.
     */
    public void flush()
    {
        synchronized (this)
        {
            if (closed || pending.isEmpty())
            {
                return;
            }
        }
        // the transaction is begun before taking this store's lock, in the same order as EventSyncer.processBatch
        SdkEventListener session = database.open().beginWrite();
        boolean committed = false;
        try
        {
            synchronized (this)
            {
                writeState(session);
            }
            session.setSuccessful();
            committed = true;
        }
        finally
        {
            synchronized (this)
            {
                session.end();
                if (committed)
                {
                    onCommitted();
                }
            }
        }
    }

    public void close()
    {
        flush();
        synchronized (this)
        {
            closed = true;
        }
        database.close();
    }
}
