/*
 * Builds the SDK's events and passes them to an EventSyncer, which records them in the event log.
 * Each builder is stamped with the current time and the last logged properties before it is handed
 * on. The constructor creates the database, the store over it and the event thread, posts the
 * database-open task, and only then builds the syncer with this manager. Upload goes through
 * pendingEvents and onEventsSent. shutdown posts the stop to the event thread.
 */
package com.apptimize;

import android.content.Context;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONObject;

/**
 * Owns the durable event log: builds the events the SDK records, hands them to the {@link EventSyncer}
 * on the event thread, and gives out the stored events for upload.
 */
class SyncManager
{
    static final String TAG = SyncManager.class.getSimpleName();

    /** whether the event syncer synchronizes with a provider thread */
    static boolean useProviderThread;

    final EventDatabase storage;
    final EventStore eventStore;
    final EventThread queue;
    final EventFeed eventListener;
    /** identifies this run of the app in the gap events */
    final String sessionInfo;

    private final NetworkCallback syncer;
    private final List<MapComparator> comparators = new ArrayList<MapComparator>();
    /**
     * Replaced as a whole by logProperties and read by every prepareEvent. Being volatile, each
     * event sees a complete map from some call, never a half-built one.
     */
    private volatile Map<String, Object> properties = Collections.emptyMap();

    SyncManager(Context context)
    {
        this.storage = new EventDatabase(context);
        this.eventStore = new EventStore(storage);
        this.eventListener = new EventFeed();
        this.sessionInfo = UUID.randomUUID().toString();
        this.queue = new EventThread();
        // The thread is started and the open task posted before the syncer exists, so the open
        // task is posted ahead of anything the syncer sends to the queue.
        this.queue.start();
        this.queue.post(new DatabaseOpenTask(new DatabaseWorker(storage)));
        this.syncer = new EventSyncer(this);
    }

    /**
     * Stamps an event with the current time and properties.
     */
    void prepareEvent(RequestBuilder<?, ?> builder)
    {
        long now = System.currentTimeMillis();
        // Start and end are the same instant, so these events have zero duration.
        builder.setStartTime(now);
        builder.setEndTime(now);
        builder.setParams(properties);
    }

    /**
     * Gives a gap event the current properties; its times are those of the aged event.
     */
    void prepareGapEvent(TimeEvent event)
    {
        event.setParams(properties);
    }

    int storedEventCount()
    {
        // Counts both the rows already in the database and those the store has not yet written.
        // For example, 4 stored and 2 pending gives 6.
        return storage.count() + eventStore.pendingCount();
    }

    public void logEvent(String name, EventType type, Map<String, Object> eventProperties)
    {
        ChainableBuilder builder = new ChainableBuilder(type).setEventName(name).setEventParams(eventProperties);
        prepareEvent(builder);
        syncer.recordEvent(builder, EventSource.QUEUED);
    }

    public void logProperties(String name, Map<String, Object> newProperties)
    {
        // The stored properties are replaced before prepareEvent runs, so this update event
        // already carries the new properties. A null map clears them.
        properties = newProperties == null
                ? Collections.<String, Object>emptyMap()
                : Collections.unmodifiableMap(new HashMap<String, Object>(newProperties));
        ChainableBuilder builder = new ChainableBuilder(EventType.PROPERTIES_UPDATE).setEventName(name).setEventParams(newProperties);
        prepareEvent(builder);
        syncer.recordEvent(builder, EventSource.QUEUED);
    }

    public void logTestInfo(TestInfo testInfo)
    {
        // Unlike the other events, test info events are recorded with the immediate source.
        TestInfoBuilder builder = new TestInfoBuilder().setFilters(Collections.singletonList(testInfo));
        prepareEvent(builder);
        syncer.recordEvent(builder, EventSource.IMMEDIATE);
    }

    public void logTestInfos(Set<Long> enrolledIds, List<TestInfo> testInfos)
    {
        TestInfoBuilder builder = new TestInfoBuilder().setIds(enrolledIds).setFilters(testInfos);
        prepareEvent(builder);
        syncer.recordEvent(builder, EventSource.IMMEDIATE);
    }

    public void logTestInfosForEtag(int etag, Set<Long> enrolledIds, List<TestInfo> testInfos)
    {
        TestInfoBuilder builder = new TestInfoBuilder().setIds(enrolledIds).setFilters(testInfos).setEtag(etag);
        prepareEvent(builder);
        syncer.recordEvent(builder, EventSource.IMMEDIATE);
    }

    public void addComparators(List<MapComparator> added)
    {
        synchronized (comparators)
        {
            // Duplicates are kept. The lock covers both the change and the logging, so each event
            // lists the comparators exactly as they stood after its own change.
            comparators.addAll(added);
            logComparators();
        }
    }

    public void removeComparators(List<MapComparator> removed)
    {
        synchronized (comparators)
        {
            // List.removeAll drops every element equal to one in the argument, including
            // duplicates added earlier.
            comparators.removeAll(removed);
            logComparators();
        }
    }

    private void logComparators()
    {
        // Passes a copy, so later add or remove calls do not change what this event holds.
        ComparatorBuilder builder = new ComparatorBuilder().setAttributes(new ArrayList<MapComparator>(comparators));
        prepareEvent(builder);
        syncer.recordEvent(builder, EventSource.QUEUED);
    }

    /**
     * The stored events, oldest first, after writing those still pending.
     */
    public List<JSONObject> pendingEvents()
    {
        // The flush comes first so that events still held in the store are included in the
        // database read.
        eventStore.flush();
        return storage.readEvents();
    }

    public boolean hasPendingEvents()
    {
        return storedEventCount() > 0;
    }

    /**
     * Removes the uploaded events from the log and records the batch.
     */
    public void onEventsSent(List<JSONObject> events, HttpURLConnection connection)
    {
        syncer.onEventsSent(events, connection);
    }

    public void setUserId(String userId)
    {
        syncer.setUserKey(userId);
    }

    /**
     * Stops recording once the events queued so far are stored, then ends the event thread.
     */
    public void shutdown()
    {
        queue.post(new Runnable()
        {
            @Override
            public void run()
            {
                // Runs on the event thread itself: the syncer stops first, and then that thread is
                // interrupted to end it.
                syncer.stop();
                queue.interrupt();
            }
        });
    }

    static final class TestInfoBuilder extends FilterRequestBuilder<TestInfoBuilder>
    {
        TestInfoBuilder()
        {
            super(EventType.SYSTEM);
        }

        /**
         * Returns this typed as the subclass, so the generic builder's chained setters keep the
         * TestInfoBuilder type.
         */
        @Override
        protected TestInfoBuilder self()
        {
            return this;
        }
    }

    static final class ComparatorBuilder extends AttributeListBuilder<ComparatorBuilder>
    {
        ComparatorBuilder()
        {
            super(EventType.SYSTEM);
        }

        @Override
        protected ComparatorBuilder self()
        {
            return this;
        }
    }
}
