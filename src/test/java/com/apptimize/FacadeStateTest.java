/*
 * Runs the SDK's static facade end to end under Robolectric, starting each test from a shut-down
 * state that the @Before method resets as if for a new process. Helpers wait for the SDK thread
 * through TaskRunner.runAndWait, for the background executor and for the main looper, so
 * assertions see the results of asynchronous work. The tests cover event tracking into the event
 * log and the metrics, scoped attributes, install and customer user ids across restarts, and
 * processed and run listeners. They also cover setup latch timing, refused input, a screen's
 * lifecycle across a new setup, and release of the remote log.
 */
package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

/** Tracking, attributes, user ids, test infos and listeners, each job started through Apptimize.setup. */
@RunWith(RobolectricTestRunner.class)
public class FacadeStateTest
{
    /**
     * The app key used for every setup, and the key the last test passes to JsonLogger.report.
     */
    private static final String KEY = "app-key";

    private Application app;

    /** The sandbox keeps Apptimize's statics between tests and classes: shut down and forget the setup, as a new process. */
    @Before
    public void newProcess() throws Exception
    {
        app = RuntimeEnvironment.getApplication();
        ProcessSyncTest.declareApp(app);
        ProcessSyncTest.forgetSetup();
    }

    @After
    public void shutDown()
    {
        TaskRunner.runAndWait(() -> { }); // a start still running would go on into the next test
        Apptimize.shutDown();
    }

    /**
     * Waits for every task queued on the SDK thread before it, so the returned store reflects
     * earlier calls such as setup and track.
     */
    private static ExperimentManager manager()
    {
        TaskRunner.runAndWait(new Runnable()
        {
            @Override
            public void run()
            {
            }
        });
        return Apptimize.getCore().getExperimentStore();
    }

    @Test
    public void trackedEventsReachTheEventLogAndTheMetrics() throws Exception
    {
        Apptimize.setup(app, KEY);
        Map<String, Object> properties = new HashMap<String, Object>();
        properties.put("colour", "red");
        Apptimize.track("tap");
        Apptimize.track("tap");
        Apptimize.track("spend", 2.5);
        Apptimize.track("spend", 1.5);
        Apptimize.track("share", properties);
        Apptimize.setNumericAttribute("level", 7);
        Apptimize.setNumericAttribute("level", 3);

        ExperimentManager manager = manager();
        final CountDownLatch logged = new CountDownLatch(1);
        // Waits on a latch posted behind the tracked events on the event logger's queue, so those
        // events are stored before pendingEvents is read.
        manager.eventLogger.queue.post(new Runnable()
        {
            @Override
            public void run()
            {
                logged.countDown();
            }
        });
        assertTrue(logged.await(5, TimeUnit.SECONDS));
        List<String> names = new ArrayList<String>();
        List<JSONObject> params = new ArrayList<JSONObject>();
        for (JSONObject event : manager.eventLogger.pendingEvents())
        {
            // Each stored tracked event holds an array with the name first and the parameter
            // object second.
            JSONArray track = event.getJSONArray(ChainableBuilder.class.getSimpleName());
            names.add(track.getString(0));
            params.add(track.getJSONObject(1));
        }
        // Numeric attributes are logged as events too, in the order they were called.
        assertEquals(Arrays.asList("tap", "tap", "spend", "spend", "share", "level", "level"), names);
        assertEquals(0, params.get(0).length());
        // the value goes under the hidden (empty) key
        assertEquals(2.5, params.get(2).getDouble(""), 0);
        assertEquals("red", params.get(4).getString("colour"));
        assertEquals(3, params.get(6).getInt(""));

        Field metrics = ExperimentManager.class.getDeclaredField("metrics");
        metrics.setAccessible(true);
        RequestData request = ((MetricsStore) metrics.get(manager)).currentRequest();
        // tap twice counts 2, the two spend values add up to 4, and share, which has properties,
        // counts under the custom prefix.
        assertEquals(2.0, request.counts().get("tap"), 0);
        assertEquals(4.0, request.counts().get("spend"), 0);
        assertEquals(1.0, request.counts().get(EventType.CUSTOM.getV3Prefix() + "share"), 0);
        // level is not counted; it is held as a value and keeps the last one set, 3.
        assertFalse(request.counts().containsKey("level"));
        assertEquals(Collections.singletonMap("level", 3.0), request.values());
        assertEquals(7, request.etag());
    }

    @Test
    public void attributesAreSetScopedClearedAndReadBack()
    {
        Apptimize.setup(app, KEY);
        Apptimize.setAttribute("plan", "gold");
        // A null name is refused, so only plan reaches the custom scope.
        Apptimize.setAttribute(null, "refused");
        Apptimize.putScopedAttribute(AttributeType.USER, "age", 30);
        Apptimize.putScopedAttribute(AttributeType.DEVICE, "model", "x");
        // Scopes are kept apart: the user and device entries do not appear in the custom map.
        assertEquals(Collections.<String, Object>singletonMap("plan", "gold"), Apptimize.getScopedAttributes(AttributeType.CUSTOM));
        assertEquals(Collections.<String, Object>singletonMap("age", 30), Apptimize.getScopedAttributes(AttributeType.USER));

        Map<String, Object> update = new HashMap<String, Object>();
        // A null value in the update removes that key, while seats is added.
        update.put("plan", null);
        update.put("seats", 4);
        Apptimize.putScopedAttributes(AttributeType.CUSTOM, update);
        assertEquals(Collections.<String, Object>singletonMap("seats", 4), Apptimize.getScopedAttributes(AttributeType.CUSTOM));

        // setting up again keeps the custom and device attributes, not the others
        ApptimizeCore before = Apptimize.getCore();
        // Runs a new setup on this thread; afterwards getCore returns a different core.
        new SetupAgainTask(true).run();
        assertEquals(Collections.<String, Object>singletonMap("seats", 4), Apptimize.getScopedAttributes(AttributeType.CUSTOM));
        assertEquals(Collections.<String, Object>singletonMap("model", "x"), Apptimize.getScopedAttributes(AttributeType.DEVICE));
        assertNotSame(before, Apptimize.getCore());
        assertTrue(Apptimize.getScopedAttributes(AttributeType.USER).isEmpty());

        Apptimize.clearScopedAttribute(AttributeType.CUSTOM);
        assertTrue(Apptimize.getScopedAttributes(AttributeType.CUSTOM).isEmpty());
        Apptimize.shutDown();
        // After shutdown the getter returns null, not an empty map.
        assertNull(Apptimize.getScopedAttributes(AttributeType.CUSTOM));
    }

    @Test
    public void customerUserIdOutlivesANewSetupAndTheInstallIdIsStable() throws Exception
    {
        Apptimize.setup(app, KEY);
        // The first setup creates an install id that is non-empty and the same on every call.
        String installId = Apptimize.getInstallId();
        assertFalse(installId.isEmpty());
        assertEquals(installId, Apptimize.getInstallId());
        // both ids are stored under the hidden (empty) preference key: the user id reads back the install id
        assertEquals(installId, Apptimize.getCustomerUserId());

        Apptimize.setAttribute("plan", "gold");
        // Setting the user id to the value it already reads back keeps the custom attributes.
        Apptimize.setCustomerUserId(installId);
        assertEquals(Collections.<String, Object>singletonMap("plan", "gold"), Apptimize.getScopedAttributes(AttributeType.CUSTOM));
        Apptimize.setCustomerUserId("customer-7");
        assertEquals("customer-7", Apptimize.getCustomerUserId());
        assertEquals(installId, Apptimize.getInstallId());
        // a new user starts without the custom attributes of the last
        assertTrue(Apptimize.getScopedAttributes(AttributeType.CUSTOM).isEmpty());

        // After a simulated restart, both getters read back the customer id.
        newProcess();
        Apptimize.setup(app, KEY);
        assertEquals("customer-7", Apptimize.getCustomerUserId());
        assertEquals("customer-7", Apptimize.getInstallId());

        // Clearing the user id and restarting creates a fresh install id, different from the
        // first, which the user-id getter then returns as well.
        Apptimize.setCustomerUserId(null);
        assertNull(Apptimize.getCustomerUserId());
        newProcess();
        Apptimize.setup(app, KEY);
        String newInstallId = Apptimize.getInstallId();
        assertFalse(newInstallId.isEmpty() || newInstallId.equals(installId));
        assertEquals(newInstallId, Apptimize.getCustomerUserId());
    }

    /** Waits until the processed listeners notified so far have run on the main thread. */
    private static void idleListeners() throws Exception
    {
        // Each stage waits behind the work queued before it: first the SDK thread, then an empty
        // task on the background executor, then the pending main-looper messages.
        manager();
        Threads.background.submit(new Runnable()
        {
            @Override
            public void run()
            {
            }
        }).get();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void processedAndRunListenersAreFiredAndRemoved() throws Exception
    {
        final List<String> calls = new CopyOnWriteArrayList<String>();
        Apptimize.OnExperimentsProcessedListener kept = new Apptimize.OnExperimentsProcessedListener()
        {
            @Override
            public void onExperimentsProcessed()
            {
                calls.add("kept");
            }
        };
        Apptimize.OnExperimentsProcessedListener removed = new Apptimize.OnExperimentsProcessedListener()
        {
            @Override
            public void onExperimentsProcessed()
            {
                calls.add("removed");
            }
        };
        // The listeners are registered before setup, so they have to survive setup in order to
        // fire.
        Apptimize.addOnExperimentsProcessedListener(kept);
        Apptimize.addOnExperimentsProcessedListener(removed);
        Apptimize.setOnExperimentRunListener(new Apptimize.OnExperimentRunListener()
        {
            @Override
            public void onExperimentRun(String testName, String variantName, boolean firstRun)
            {
                calls.add(testName + "/" + variantName + "/" + firstRun);
            }
        });
        Apptimize.setup(app, KEY);
        idleListeners();
        // One processing round after setup calls both listeners in the order they were added.
        assertEquals(Arrays.asList("kept", "removed"), calls);

        // both listeners outlive setting up again, less the one removed
        Apptimize.removeOnExperimentsProcessedListener(removed);
        new SetupAgainTask(true).run();
        idleListeners();
        // A variant named blue in the test named buttons; those two names make up the run
        // listener's output.
        Variant variant = new Variant(11, "blue", "buttons", 7, 1, 0, null, null, Collections.<EventBase>emptyList());
        // The true here reaches the run listener as its firstRun argument.
        new VariantTask(manager(), variant, true).run();
        assertEquals(Arrays.asList("kept", "removed", "kept", "buttons/blue/true"), calls);

        calls.clear();
        Apptimize.setOnExperimentRunListener(null);
        Apptimize.removeOnExperimentsProcessedListener(kept);
        // With the run listener cleared and the last processed listener removed, neither a manual
        // notify nor a variant task reaches any listener.
        manager().notifyProcessedListeners();
        idleListeners();
        new VariantTask(manager(), variant, false).run();
        assertTrue(calls.isEmpty());
    }

    private static Thread sdkThread()
    {
        // The thread is captured inside a task run by TaskRunner, so it is the SDK thread itself.
        final AtomicReference<Thread> thread = new AtomicReference<Thread>();
        TaskRunner.runAndWait(new Runnable()
        {
            @Override
            public void run()
            {
                thread.set(Thread.currentThread());
            }
        });
        return thread.get();
    }

    @Test
    public void theSdkThreadGoesOnAfterARefusedTrack()
    {
        Apptimize.setup(app, KEY);
        Thread sdkThread = sdkThread();
        // One call passes a null name and the other null properties; the SDK thread found
        // afterwards must be the same thread.
        Apptimize.track(null, new HashMap<String, Object>());
        Apptimize.track("x", (Map<String, Object>) null);
        assertSame(sdkThread, sdkThread());
        assertNotNull(Apptimize.getInstallId());
    }

    @Test
    public void setupWaitsForTheFirstMetadataOnlyUntilItIsProcessed()
    {
        // A fresh single-count latch, which setup has to count down once processing is done.
        Apptimize.initLatch = new CountDownLatch(1);
        long started = System.nanoTime();
        Apptimize.setup(app, KEY, new ApptimizeOptions().setUpdateMetaDataTimeout(5000L));
        assertEquals(0, Apptimize.initLatch.getCount());
        // Setup returns well before the 5000 ms timeout, so it waited only until processing
        // finished.
        assertTrue(System.nanoTime() - started < TimeUnit.SECONDS.toNanos(5));
    }

    private static boolean refusalLogged()
    {
        // Scans the log Robolectric captured under the SDK tag for an entry that carries an
        // InvalidConfigException.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(Apptimize.TAG))
        {
            if (item.throwable instanceof InvalidConfigException)
            {
                return true;
            }
        }
        return false;
    }

    @Test
    public void setPropertiesWithARefusedValueKeepsTheSdkRunning() throws Exception
    {
        Apptimize.setup(app, KEY);
        ExperimentManager running = manager();
        Properties refused = new Properties();
        refused.setProperty("", "soon");
        Apptimize.setProperties(app, refused);
        // The refusal is logged asynchronously, so this loop polls the log for about 5 seconds at
        // most.
        for (long waited = 0; !refusalLogged() && waited < 5000; waited += 10)
        {
            Thread.sleep(10);
        }
        assertTrue(refusalLogged());
        // The same manager is still in place: the refusal neither replaced nor stopped it.
        assertSame(running, manager());
        assertNotNull(Apptimize.getInstallId());
    }

    @Test
    public void theNewCoreGoesToTheBackgroundWhenAScreenShownBeforeSettingUpAgainStops() throws Exception
    {
        Apptimize.setup(app, KEY);
        manager();
        // The activity is started under the first core, before the second setup.
        ActivityController<Activity> screen = Robolectric.buildActivity(Activity.class).setup();
        new SetupAgainTask(true).run();
        manager();
        // active and pendingCount are private, so they are read by reflection.
        Field active = EventReporter.class.getDeclaredField("active");
        active.setAccessible(true);
        EventReporter reporter = Apptimize.getCore().getReporter();
        // Stopping the screen that was shown before the new setup sends the new core's reporter to
        // the background.
        screen.pause().stop();
        assertFalse((Boolean) active.get(reporter));
        // the new core counted the screen shown before it: none is started now
        Field pending = ExperimentManager.class.getDeclaredField("pendingCount");
        pending.setAccessible(true);
        assertEquals(0, pending.get(manager()));
    }

    @Test
    public void aStoppedReporterReleasesTheRemoteLog()
    {
        Apptimize.setup(app, KEY);
        manager();
        Apptimize.shutDown();
        // After shutdown the remote logger refuses to report and returns false.
        assertFalse(JsonLogger.report("ERROR", KEY, null, null));
    }
}
