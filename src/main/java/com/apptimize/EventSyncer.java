/*
 * Records events on the sync manager's queue thread. Most public entry points only post a task to
 * that queue, and the private methods those tasks reach stamp each event with the current user
 * key, the next sequence number and a timestamp pushed forward when events arrive out of order,
 * then add it to the event store. checkLimit keeps stored events at 1000: it appends one limit
 * event and then refuses more, and only processBatch clears that state. After onEventsSent posts a
 * BatchTask, processBatch removes the sent events, recounts, appends a batch event carrying the
 * server time and applies a key change still queued. Saved state is loaded through an InitTask
 * when the queue is already started at construction.
 */
package com.apptimize;

import android.os.Handler;
import android.os.StrictMode;

import java.net.HttpURLConnection;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Adds events to the stored batch and keeps their sequence numbers and timestamps in order.
 */
class EventSyncer implements NetworkCallback
{
    /**
     * Log texts, a response header name and a date pattern, filled once at class load. The indices
     * are fixed, so reordering the switch below changes which text each call uses.
     */
    private static final String[] strings;

    static {
        String[] decoded = new String[8];
        String epoch = "";
        int passingYear = -1;
        String income;
        int charCount;
        char[] letters;
        int start;
        String delay;
        // Each pass XORs the input with a key chosen by position modulo 5, interns it and stores
        // it in the slot named by passingYear. It starts at slot 0 through the default branch and
        // leaves the loop after slot 7.
        decode: while(true)
        {
            income = epoch;
            letters = income.toCharArray();
            charCount = letters.length;
            start = 0;

            while(start < charCount)
            {
                char original = letters[start];
                char operand;

                switch(start % 5)
                {
                    case 0:
                        operand = 58;
                        break;
                    case 1:
                        operand = 91;
                        break;
                    case 2:
                        operand = 32;
                        break;
                    case 3:
                        operand = 123;
                        break;
                    default:
                        operand = 42;
                }

                letters[start] = (char)(original ^ operand);
                ++start;
            }

            delay = new String(letters).intern();

            switch(passingYear)
            {
                case 0:
                    decoded[1] = delay;
                    epoch = "";
                    passingYear = 1;
                    break;
                case 1:
                    decoded[2] = delay;
                    epoch = "";
                    passingYear = 2;
                    break;
                case 2:
                    decoded[3] = delay;
                    epoch = "";
                    passingYear = 3;
                    break;
                case 3:
                    decoded[4] = delay;
                    epoch = "";
                    passingYear = 4;
                    break;
                case 4:
                    decoded[5] = delay;
                    epoch = "";
                    passingYear = 5;
                    break;
                case 5:
                    decoded[6] = delay;
                    epoch = "";
                    passingYear = 6;
                    break;
                case 6:
                    decoded[7] = delay;
                    break decode;
                default:
                    decoded[0] = delay;
                    epoch = "";
                    passingYear = 0;
            }
        }
        strings = decoded;
    }

    final SyncManager syncManager;

    /**
     * Set to this object in the constructor and handed out by targetOf.
     */
    private final NetworkCallback target;

    /**
     * Volatile, so queue-thread tasks see a stop() made from another thread. It is checked at the
     * top of updateKey, processEvent and sendGap, so tasks that run after stop add no events.
     */
    private volatile boolean stopped;

    /** whether over the limit */
    private boolean overLimit;
    /**
     * Count of events taken to be stored. appendEvent raises it by one per event, processBatch
     * recomputes it from storage, and checkLimit compares it with 1000.
     */
    private int eventCount;
    /**
     * The last number handed out. appendEvent gives the next event this value plus one, so
     * numbering starts at 1 without saved state and otherwise continues from the saved value.
     */
    private long sequenceNumber;

    /**
     * Largest timestamp assigned so far, in the same milliseconds as event start times. sendGap
     * can move it back below an aged event's start.
     */
    private long maxTimestamp;

    /**
     * Parameters of the last event seen, compared in checkProperties. It stays null until state is
     * loaded or a first event arrives, so that first event never warns.
     */
    private Map<String,Object> properties;

    /** last key, queued key, and the latch used to wait when one is outstanding */
    private String lastKey;
    private String pendingKey;
    /**
     * Holds the latch of an outstanding pause. compareAndSet from null lets only one pause post a
     * LatchRunnable until resume clears the slot.
     */
    private AtomicReference<CountDownLatch> pendingLatch;

    /** created on first use */
    private Handler handler;

    /**
     * initialize from saved state
     */
    EventSyncer(SyncManager syncManager)
    {
        this.syncManager = syncManager;
        this.target = this;

        stopped = false;

        maxTimestamp = 0;
        sequenceNumber = 0;
        eventCount = 0;
        overLimit = false;

        lastKey = null;
        pendingKey = null;
        pendingLatch = new AtomicReference<>(null);

        // load saved state, if present
        scheduleInit();

        // created on first use
        handler = null;
    }

    /**
     * Stops recording events.
     */
    @Override
    synchronized public void stop()
    {
        // Set before the store is closed, so any queued task that checks the flag stops adding
        // events. It shares the monitor with isStopped.
        stopped = true;

        syncManager.eventStore.close();
    }

    @Override
    synchronized public boolean isStopped()
    {
        return stopped;
    }

    @Override
    public void pause()
    {
        // A new latch is made on every call but installed only when none is pending. The posted
        // LatchRunnable receives it, and resume counts it down.
        CountDownLatch candidate = new CountDownLatch(1);

        if(pendingLatch.compareAndSet(null, candidate))
        {
            syncManager.queue.post(new LatchRunnable(this, candidate));
        }
    }

    @Override
    public void resume()
    {
        // getAndSet clears the slot and hands back the latch in one step, so a second resume, or a
        // resume with no pause, does nothing.
        CountDownLatch unlocked = pendingLatch.getAndSet(null);

        if(unlocked != null)
        {
            unlocked.countDown();
        }
    }

    @Override
    public void setUserKey(String key)
    {
        // The key is applied later by updateKey on the queue thread, so it is ordered with the
        // events posted around it.
        syncManager.queue.post(new KeyTask(this, key));
    }

    @Override
    public void recordEvent(RequestBuilder<?,?> eventBuilder, EventSource type)
    {
        // Numbering, the limit check and storing all happen later in processEvent on the queue
        // thread, not on the caller's thread.
        syncManager.queue.post(new EventTask(this, eventBuilder, type));
    }

    @Override
    public void onEventsSent(List<JSONObject> events, HttpURLConnection request)
    {
        // Hands the sent batch and its connection to processBatch through a BatchTask on the
        // queue.
        syncManager.queue.post(new BatchTask(this, events, request));
    }

    /**
     * Static bridges that give other classes in the package access to the private loadState,
     * updateKey and processEvent.
     */
    static void runLoadState(EventSyncer syncer)
    {
        syncer.loadState();
    }

    static void runUpdateKey(EventSyncer syncer, String key)
    {
        syncer.updateKey(key);
    }

    static void runProcessEvent(EventSyncer syncer, RequestBuilder<?,?> eventBuilder, EventSource type)
    {
        syncer.processEvent(eventBuilder, type);
    }

    static Object targetOf(EventSyncer syncer)
    {
        return syncer.target;
    }

    private void scheduleInit()
    {
        // When the queue is not yet started, nothing is posted here and every counter stays at
        // zero.
        if(syncManager.queue.isStarted())
        {
            syncManager.queue.post(new InitTask(this));
        }
    }

    /**
     * Load the saved state.
     */
    private void loadState()
    {
        // Storage is read on the current thread, so StrictMode is relaxed for disk writes. The
        // previous policy is restored in the outer finally even if reading throws.
        StrictMode.ThreadPolicy policies = StrictMode.allowThreadDiskWrites();

        try
        {
            StorageSession storageSession = syncManager.storage.open().beginRead();

            try
            {
                // Both the state and the stored count are read before setSuccessful marks the
                // session, and end() runs in the finally whether or not the JSON fails.
                JSONObject previous = storageSession.readState();
                int previousCount = storageSession.eventCount();
                storageSession.setSuccessful();

                // load previous state, if any
                if(previous != null)
                {
                    // A JSONException partway through leaves the fields already assigned in place
                    // and is logged with strings[1].
                    sequenceNumber = JsonFields.getSequenceNumber(previous);
                    maxTimestamp = JsonFields.getTimestamp(previous);
                    // An unmodifiable copy, so later comparisons use a snapshot of the saved
                    // parameters.
                    properties = Collections.unmodifiableMap(new HashMap<>(JsonFields.getProperties(previous)));
                    eventCount = previousCount;

                    lastKey = JsonFields.getKey(previous);
                    // pendingKey is made equal to lastKey, so processBatch finds no queued change
                    // right after loading.
                    pendingKey = lastKey;
                }
            }
            catch(JSONException error)
            {
                Logger.reportException(SyncManager.TAG, strings[1], error);
            }
            finally
            {
                storageSession.end();
            }
        }
        finally
        {
            StrictMode.setThreadPolicy(policies);
        }
    }

    /**
     * Remembers the new key and, when it differs and there is room, queues the property and count events for it.
     */
    private void updateKey(String key)
    {
        if(stopped)
        {
            return;
        }

        // Recorded even when no events can be added, so processBatch can apply the key later once
        // there is room.
        pendingKey = key;

        // Two slots are needed, one for the property event and one for the count event. An
        // unchanged key adds nothing.
        if(Objects.areEqual(lastKey, key) || !checkLimit(2))
        {
            return;
        }

        // The property event is appended before lastKey changes, so it carries the old user key.
        // The count event goes in afterwards, with the new key and the old key as its previous
        // key.
        PropertyEvent propertyEvent = EventFactory.create();

        propertyEvent.setKey(key);

        syncManager.prepareEvent(propertyEvent);

        appendEvent(propertyEvent);

        String oldKey = lastKey;

        // set new key
        lastKey = key;

        CountEvent countEvent = CountFactory.create();

        countEvent.setPreviousKey(oldKey);

        syncManager.prepareEvent(countEvent);

        appendEvent(countEvent);
    }

    /**
     * Add the event to the batch, but not when over the limit.
     * @param eventBuilder
     */
    private void processEvent(RequestBuilder<?,?> eventBuilder, EventSource type)
    {
        // assertCurrent makes sure this runs on the queue thread, the only thread that touches the
        // counters.
        syncManager.queue.assertCurrent();

        if(stopped)
        {
            return;
        }

        // log if the properties changed
        checkProperties(eventBuilder);

        // there must be room for the event and a possible gap event
        if(!checkLimit(2))
        {
            return;
        }

        // Runs before appendEvent, so a gap event, if needed, takes the sequence number just ahead
        // of this event and lowers maxTimestamp first.
        sendAgedEvent(eventBuilder);

        appendEvent(eventBuilder);

        // IMMEDIATE events also flush the store right after being added.
        if(type == EventSource.IMMEDIATE)
        {
            syncManager.eventStore.flush();
        }

        try
        {
            // The listener gets the payload built after numbering and stamping. A JSON failure
            // here is logged and leaves the stored event in place.
            syncManager.eventListener.onEvent(eventBuilder.build().payload());
        }
        catch(JSONException error)
        {
            Logger.reportError(SyncManager.TAG, strings[0], error);
        }
    }

    /**
     * Add the event to the RequestBuilder and put it in the batch.
     */
    private void appendEvent(RequestBuilder<?,?> builder)
    {
        // Every stored event, including limit, gap and batch events, passes through here and is
        // counted.
        builder.setUserKey(lastKey);

        // Example: with sequenceNumber at 41, the event gets 42 and the field becomes 42.
        builder.setSequenceNumber(sequenceNumber + 1);
        sequenceNumber += 1;

        adjustTimestamp(builder);

        // build JSON from event
        JsonFields event = builder.build();

        syncManager.eventStore.add(event);

        // increment event count
        eventCount += 1;
    }

    private void checkProperties(RequestBuilder<?,?> eventBuilder)
    {
        syncManager.queue.assertCurrent();

        // retrieve properties needed by request builder

        Map<String,Object> eventProperties = eventBuilder.getParams();

        // log a warning if they aren't the same

        if(properties != null && !Maps.equal(eventProperties, properties))
        {
            boolean isPropertiesUpdate = eventBuilder.getEventType() == EventType.PROPERTIES_UPDATE;

            if(!isPropertiesUpdate)
            {
                Logger.warn(SyncManager.TAG, strings[7]);
            }
        }

        // save the properties needed by request builder

        properties = eventProperties;
    }

    /**
     * Ensure that there is {@code neededEvents} room in the batch before adding events to it. If there isn't, it queues a limit event and sets {@code overLimit}.
     */
    private boolean checkLimit(int neededEvents)
    {
        // Example: with eventCount at 998 and two needed, 1000 passes. At 999 it fails: a limit
        // event recording 999 is appended, the count reaches 1000, overLimit is set, and later
        // calls return false at once.
        if(!overLimit && eventCount + neededEvents <= 1000)
        {
            return true;
        }
        else if(overLimit)
        {
            return false;
        }

        LimitEvent limitEvent = LimitFactory.create();

        syncManager.prepareEvent(limitEvent);

        // The count recorded is the one before the limit event itself is appended.
        limitEvent.setCount(eventCount);

        appendEvent(limitEvent);

        overLimit = true;

        return false;
    }


    /**
     * Create a gap event when this event is more than a minute older than the latest timestamp.
     * @param eventBuilder
     */
    private void sendAgedEvent(RequestBuilder<?,?> eventBuilder)
    {
        // The window is sixty thousand milliseconds, and an event starting exactly one minute
        // before maxTimestamp also triggers a gap. Example: with maxTimestamp 200000, a start of
        // 140000 triggers one.
        if(eventBuilder.getStartTime() <= maxTimestamp - 1000 * 60)
        {
            sendGap(eventBuilder.getStartTime(), eventBuilder.getEndTime());
        }
    }

    private void adjustTimestamp(RequestBuilder<?,?> eventBuilder)
    {
        // A newer start time becomes both the timestamp and the new maximum. Otherwise the event
        // is stamped one past the maximum, so with maxTimestamp 5000 and start 4000 it gets 5001.
        // When JsonFields.controlFlag is set, a newer start also takes the bump, so a start of
        // 6000 yields 6001.
        if(eventBuilder.getStartTime() > maxTimestamp)
        {
            eventBuilder.setTimestamp(eventBuilder.getStartTime());
            maxTimestamp = eventBuilder.getStartTime();

            if(!JsonFields.controlFlag)
            {
                return;
            }
        }

        // adjust time forward if occurred out of order
        eventBuilder.setTimestamp(maxTimestamp + 1);
        maxTimestamp += 1;
    }

    private void sendGap(long aged, long end)
    {
        if(stopped)
        {
            return;
        }

        TimeEvent gapEvent = TimeFactory.create();

        syncManager.prepareGapEvent(gapEvent);

        gapEvent.setStart(aged);
        gapEvent.setEnd(end);
        gapEvent.setSession(syncManager.sessionInfo);

        // expectedTime is what the next stamp would have been. Example: with maxTimestamp 200000
        // and aged 140000, expected is 200001, maxTimestamp drops to 139999 and later stamping
        // restarts from the aged time.
        long expectedTime = maxTimestamp + 1;

        maxTimestamp = aged - 1;

        gapEvent.setExpectedTime(expectedTime).setActualTime(aged);

        appendEvent(gapEvent);
    }

    /**
     * Records a batch that was sent to the server and queues a batch event for it.
     */
    public void processBatch(List<JSONObject> batch, HttpURLConnection connection)
    {
        // Read once at entry, so the finally block uses the same value throughout the batch.
        boolean controlFlag = JsonFields.controlFlag;

        syncManager.queue.assertCurrent();

        // An empty batch changes nothing, not even the thread policy.
        if(batch.size() == 0)
        {
            return;
        }

        // Kept so overLimit can be put back when the write session does not commit.
        boolean hadOverLimit = overLimit;

        // allow disk writes

        StrictMode.ThreadPolicy policies = StrictMode.allowThreadDiskWrites();

        try
        {
            boolean committed = false;
            SdkEventListener batchSession = syncManager.storage.open().beginWrite();

            // Holds the event store's monitor across removal, recount, appends and writeState.
            // Other code synchronized on the store waits for the whole session.
            synchronized(syncManager.eventStore)
            {
                try
                {
                    batchSession.removeSent(batch);

                    // compute event count, adding the count of queued updates

                    eventCount = batchSession.eventCount() + syncManager.eventStore.pendingCount();

                    if(eventCount == 0)
                    {
                        overLimit = false;
                    }

                    // conditionally queue a batch result event

                    if(checkLimit(1))
                    {
                        RequestBuilder<?,?> batchEvent = buildBatchEvent(batch, connection);

                        appendEvent(batchEvent);
                    }

                    // apply a key change that is still queued

                    if(!Objects.areEqual(pendingKey, lastKey))
                    {
                        updateKey(pendingKey);
                    }

                    // An exception from writeState or earlier skips setSuccessful, leaving
                    // committed false for the finally block.
                    syncManager.eventStore.writeState(batchSession);

                    batchSession.setSuccessful();

                    committed = true;
                }
                finally
                {
                    // end() always runs. On commit the store is told, and otherwise overLimit
                    // returns to its value from before the batch.
                    batchSession.end();

                    if(committed)
                    {
                        syncManager.eventStore.onCommitted();

                        if(controlFlag)
                        {
                            overLimit = hadOverLimit;
                        }
                    }
                    else
                    {
                        overLimit = hadOverLimit;
                    }

                    // eventCount is finally replaced by the sync manager's stored count,
                    // overriding the recount above.
                    eventCount = syncManager.storedEventCount();
                }
            }
        }
        finally
        {
            StrictMode.setThreadPolicy(policies);
        }
    }

    /**
     * Finds the timestamp on the batch response and uses it to construct a batch event.
     */
    private RequestBuilder<?,?> buildBatchEvent(List<JSONObject> batch, HttpURLConnection connection)
    {
        syncManager.queue.assertCurrent();

        // -1 is kept when the sequence number of the first or last entry can't be read. The range
        // comes only from those two entries.
        long minimumSequence = -1;
        long maximumSequence = -1;

        // sequence numbers of the first and last event
        try
        {
            minimumSequence = JsonFields.getSequenceNumber(batch.get(0));
            maximumSequence = JsonFields.getSequenceNumber(batch.get(batch.size() - 1));
        }
        catch(JSONException error)
        {
            Logger.reportException(SyncManager.TAG, strings[5], error);
        }

        // Stays -1 when the header is missing or fails to parse with the pattern in strings[4].
        // Locale.US keeps month and day names independent of the device locale.
        long serverTimestamp = -1;

        String dateHeader = connection.getHeaderField(strings[3]);

        if(dateHeader != null)
        {
            try
            {
                SimpleDateFormat fmt = new SimpleDateFormat(strings[4], Locale.US);

                serverTimestamp = fmt.parse(dateHeader).getTime();
            }
            catch(ParseException error)
            {
                Logger.reportWarning(SyncManager.TAG, strings[6] + dateHeader, error);

                if(JsonFields.controlFlag)
                {
                    Logger.info(SyncManager.TAG, strings[2]);
                }
            }
        }
        else
        {
            Logger.info(SyncManager.TAG, strings[2]);
        }

        BatchEvent batchEvent = BatchFactory.create();

        syncManager.prepareEvent(batchEvent);

        return batchEvent.setServerTime(serverTimestamp).setFirstSequence(minimumSequence).setLastSequence(maximumSequence);
    }

    /**
     * Initialize {@code handler} if it hasn't been created yet and wait until it has run a task.
     */
    private void ensureHandler()
    {
        if(!SyncManager.useProviderThread)
        {
            return;
        }

        if(handler == null)
        {
            // Create provider thread

            ProviderThread providerThread = new ProviderThread(this);

            providerThread.start();

            // Create provider

            handler = new Handler(providerThread.looper());
        }

        // synchronize with provider

        {
            CountDownLatch ready = new CountDownLatch(1);

            handler.post(new CountdownRunnable(this, ready));

            try
            {
                ready.await();
            }
            catch(InterruptedException e) {}
        }
    }
}
