/*
 * Drives a SyncManager built on the Robolectric application. Events go either straight to its
 * private syncer or through logEvent, and each test waits for the event queue to catch up before
 * it reads the stored rows. The tests check sequence numbers and timestamps, the gap and limit
 * events written when the clock goes back or the log fills, stored rows surviving into a new
 * manager, and the removal of uploaded rows. Each test shuts its manager down so that its thread
 * does not run on into the next test.
 */
package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The durable event log: SyncManager and its EventSyncer, EventStore and EventDatabase on the event thread. */
@RunWith(RobolectricTestRunner.class)
public class EventLogTest
{
    /**
     * Reads the private syncer field by reflection so a test can record events directly, without
     * going through logEvent.
     */
    private static NetworkCallback syncer(SyncManager manager) throws Exception
    {
        Field field = SyncManager.class.getDeclaredField("syncer");
        field.setAccessible(true);
        return (NetworkCallback) field.get(manager);
    }

    /**
     * Posts a latch countdown behind all earlier queued work; the queue runs tasks in order, so
     * reaching the latch means earlier work is done. Fails after 20 seconds.
     */
    private static void drain(SyncManager manager) throws InterruptedException
    {
        CountDownLatch done = new CountDownLatch(1);
        manager.queue.post(done::countDown);
        assertTrue(done.await(20, TimeUnit.SECONDS));
    }

    /**
     * prepareEvent stamps the builder, then both of its times move back by age milliseconds, so a
     * positive age makes the event look older than the ones before it.
     */
    private static ChainableBuilder submit(SyncManager manager, String name, long age) throws Exception
    {
        ChainableBuilder builder = new ChainableBuilder(EventType.CUSTOM).setEventName(name);
        manager.prepareEvent(builder);
        builder.setStartTime(builder.getStartTime() - age).setEndTime(builder.getEndTime() - age);
        syncer(manager).recordEvent(builder, EventSource.QUEUED);
        return builder;
    }

    private static List<String> names(List<JSONObject> rows) throws Exception
    {
        List<String> names = new ArrayList<String>();
        for (JSONObject row : rows)
        {
            // A row without a ChainableBuilder array, such as a gap, limit or batch event, gives
            // null, which keeps list positions aligned with the rows.
            names.add(row.has("ChainableBuilder") ? row.getJSONArray("ChainableBuilder").getString(0) : null);
        }
        return names;
    }

    @Test
    public void eventsGetIncreasingSequenceNumbersAndAreStoredInOrder() throws Exception
    {
        SyncManager manager = new SyncManager(RuntimeEnvironment.getApplication());
        List<ChainableBuilder> sent = Arrays.asList(submit(manager, "a", 0), submit(manager, "b", 0), submit(manager, "c", 0));
        manager.logEvent("d", EventType.CUSTOM, null);
        drain(manager);
        for (int i = 0; i < sent.size(); i++)
        {
            // Direct submits are numbered 1, 2, 3 in order, and each timestamp is strictly later
            // than the one before.
            assertEquals(i + 1, RequestBuilder.sequenceNumberOf(sent.get(i)));
            assertTrue(i == 0 || RequestBuilder.timestampOf(sent.get(i)) > RequestBuilder.timestampOf(sent.get(i - 1)));
        }
        assertTrue(manager.hasPendingEvents());
        assertEquals(Arrays.asList("a", "b", "c", "d"), names(manager.pendingEvents()));
        manager.shutdown();
    }

    @Test
    public void agedEventLogsGapAndFullLogLogsOneLimitEventThenDrops() throws Exception
    {
        SyncManager manager = new SyncManager(RuntimeEnvironment.getApplication());
        ChainableBuilder first = submit(manager, "first", 0);
        // An age of 120000 ms puts this event two minutes before the first one, so time runs
        // backwards.
        ChainableBuilder aged = submit(manager, "aged", 120000);
        for (int i = 0; i < 1000; i++)
        {
            manager.logEvent("e" + i, EventType.CUSTOM, null);
        }
        manager.setUserId("user");
        drain(manager);
        // Sequence 3 and not 2, because the gap event recorded before the aged event takes number
        // 2.
        assertEquals(3, RequestBuilder.sequenceNumberOf(aged));
        // the clock goes back to the aged time: the gap event takes it, the aged event the next tick
        assertEquals(RequestBuilder.startTimeOf(aged) + 1, RequestBuilder.timestampOf(aged));
        List<JSONObject> rows = manager.pendingEvents();
        // The log holds 1000 rows: first, gap and aged fill rows 0 to 2, e0 to e995 fill rows 3 to
        // 998, and the limit event fills the last row, so later events are dropped.
        assertEquals(1000, rows.size());
        JSONArray gap = rows.get(1).getJSONArray("TimeEvent");
        assertEquals(manager.sessionInfo, gap.getString(0));
        // The gap runs from one tick after the first event's timestamp to the aged event's start
        // time.
        assertEquals(RequestBuilder.timestampOf(first) + 1, gap.getLong(1));
        assertEquals(RequestBuilder.startTimeOf(aged), gap.getLong(2));
        assertEquals("aged", names(rows).get(2));
        assertEquals("e995", names(rows).get(998));
        // The limit event carries 999, the number of rows stored before it.
        assertEquals("[999]", rows.get(999).getJSONArray("LimitEvent").toString());
        manager.shutdown();
    }

    @Test
    public void storedEventsOutliveRestartButCountersStartAgain() throws Exception
    {
        Context context = RuntimeEnvironment.getApplication();
        SyncManager before = new SyncManager(context);
        before.logEvent("a", EventType.CUSTOM, null);
        before.logEvent("b", EventType.CUSTOM, null);
        before.shutdown();
        // Waits for the first manager's queue thread to end before a second manager opens storage
        // with the same context.
        before.queue.join(20000);
        assertFalse(before.queue.isAlive());

        SyncManager after = new SyncManager(context);
        ChainableBuilder next = submit(after, "c", 0);
        drain(after);
        List<JSONObject> rows = after.pendingEvents();
        // Rows from the first manager come back first, followed by the new manager's event.
        assertEquals(Arrays.asList("a", "b", "c"), names(rows));
        // every field key is the empty string: a stored event keeps only its properties there, so the saved counters
        // cannot be read back and the sequence restarts
        assertEquals(0, rows.get(0).getJSONObject("").length());
        assertEquals(1, RequestBuilder.sequenceNumberOf(next));
        after.shutdown();
    }

    @Test
    public void uploadedBatchIsRemovedAndRecordedByBatchEvent() throws Exception
    {
        SyncManager manager = new SyncManager(RuntimeEnvironment.getApplication());
        manager.logEvent("a", EventType.CUSTOM, null);
        manager.logEvent("b", EventType.CUSTOM, null);
        manager.logEvent("c", EventType.CUSTOM, null);
        drain(manager);
        List<JSONObject> rows = manager.pendingEvents();
        assertEquals(3, rows.size());
        HttpURLConnection connection = new HttpURLConnection(new URL("http://127.0.0.1/"))
        {
            @Override public void disconnect() { }
            @Override public boolean usingProxy() { return false; }
            @Override public void connect() { }
        };
        // The stub connection never opens a socket; passing the first two rows to onEventsSent
        // marks them as sent.
        manager.onEventsSent(rows.subList(0, 2), connection);
        drain(manager);
        rows = manager.pendingEvents();
        // a and b are removed; c stays, followed by a batch event row that has no ChainableBuilder
        // entry.
        assertEquals(Arrays.asList("c", null), names(rows));
        // no date header under the empty name and no readable sequence numbers: all three values are -1
        assertEquals("[-1,-1,-1]", rows.get(1).getJSONArray("BatchEvent").toString());
        manager.shutdown();
    }
}
