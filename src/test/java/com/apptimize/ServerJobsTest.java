/*
 * Exercises the SDK's server jobs through the shared setup that core() provides. The tests cover
 * recovery from an unreadable saved state, ApiClient callbacks for a failing URL and for no
 * network, and a WebSocket channel against a separate Java process whose output lines are read
 * into a queue. They also cover the logged failure when nothing listens, and repeated config
 * requests after a failure. The await helper polls the line queue and the until helper polls a
 * condition. Both are time-bounded, so a missing event fails the test rather than hanging it.
 */
package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.widget.ImageView;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.Random;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

/** Refresh at start, a failed fetch, the config request and its retry, and the live channel against stubs/DashboardPeer.java. */
@RunWith(RobolectricTestRunner.class)
public class ServerJobsTest
{
    @Test
    public void setupAgainDropsAnUnreadableSavedStateAndStillReportsProcessed() throws Exception
    {
        Context context = core().getContext();
        // Writes a saved state that StateStore cannot read back. The test then expects a
        // JSONException logged under StateStore's tag, no current state or snapshot, and the
        // processed listener still called.
        new PersistentStore(context, StateStore.class.getSimpleName()).write(new JSONObject("{\"\":[\"a\",\"t\",\"u\",\"s\",{\"\":4},[7],1]}"));
        // Idling first lets pending background and main-thread work finish before the listener is
        // added and the logs are cleared.
        idle();
        CountDownLatch processed = new CountDownLatch(1);
        Apptimize.addOnExperimentsProcessedListener(processed::countDown);
        ShadowLog.clear();
        Apptimize.applyProperties(context, new Properties());
        TaskRunner.runAndWait(() -> { });
        idle();
        // A count of 0 means the processed listener ran during the re-setup.
        assertEquals(0, processed.getCount());
        assertTrue(ShadowLog.getLogsForTag(StateStore.class.getSimpleName()).stream().anyMatch(l -> l.msg.equals("JSONException")));
        ExperimentManager manager = Apptimize.getCore().getExperimentStore();
        assertNull(manager.getCurrentState());
        assertNull(manager.getSnapshot());
    }

    @Test
    public void aRequestFailsOnTheEmptyUrlAndIsSkippedOffline()
    {
        Context app = RuntimeEnvironment.getApplication();
        // ApiClient is built directly with its own Connectivity, so the network change made
        // through the shadow below is what it sees.
        ApiClient client = new ApiClient(new ConfigReader(), new Random(), new AppInfo(app), "key", new ProxyConfig(app, new Properties()), new Connectivity(app));
        final List<String> calls = new ArrayList<String>();
        ResponseCallback<JSONObject> callback = new ResponseCallback<JSONObject>()
        {
            public void onSkipped() { calls.add("skipped"); }
            public void onSuccess(JSONObject response, HttpURLConnection conn) { calls.add("success"); }
            public void onFailure() { calls.add("failure"); }
            public void onNotModified() { calls.add("notModified"); }
        };
        client.requestConfig("", "user", callback);
        Shadows.shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        client.requestConfig("", "user", callback);
        // The first call has a network and fails on the empty URL, giving onFailure. After the
        // active network is set to null, the second call gives onSkipped. Each callback appears
        // exactly once and in that order.
        assertEquals(Arrays.asList("failure", "skipped"), calls);
    }

    @Test
    public void theLiveChannelIdentifiesTheAppAndAnswersAViewRequestWithTheShownViews() throws Exception
    {
        // A debuggable build may use the dashboard; the check runs once a process, so it is forgotten first
        RuntimeEnvironment.getApplication().getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        // The cached signatureValid result is set back to null by reflection, and again in the
        // finally block so the next test does not reuse the value computed here.
        Field signatureChecked = AppUtils.class.getDeclaredField("signatureValid");
        signatureChecked.setAccessible(true);
        signatureChecked.set(null, null);
        VisualVariantTest.setup();
        EventReporter reporter = Apptimize.getCore().getReporter();
        int port = freePort();
        File pushed = File.createTempFile("peer", ".jsonl");
        Files.write(pushed.toPath(), "{}\n".getBytes(StandardCharsets.UTF_8));
        // Runs the peer as a single-file Java source program with the JDK in java.home, passing it
        // the port and the path of a temp file holding one "{}" line.
        Process peer = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", new File("stubs/DashboardPeer.java").getAbsolutePath(),
                String.valueOf(port), pushed.getPath()).redirectErrorStream(true).start();
        try
        {
            BlockingQueue<String> printed = lines(peer);
            // The reporter is only pointed at the peer once the peer has printed that it is
            // listening.
            await(printed, "peer: listening");
            // The dashboard's address is a hidden setting (a property under the key "", which is also read as the
            // region and the intervals), so the test points the setup's channel at the peer
            Field endpoint = Transport.class.getDeclaredField("endpoint");
            endpoint.setAccessible(true);
            endpoint.set(reporter.transport, "ws://127.0.0.1:" + port + "/");
            // A shown Activity brings the app to the foreground: the channel opens, saying which app it is. Its
            // image is the app's own, not one from the image cache
            ActivityController<Activity> screen = Robolectric.buildActivity(Activity.class);
            ImageView image = new ImageView(screen.get());
            image.setImageBitmap(Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888));
            screen.get().setContentView(image);
            screen.setup();
            // Waits for the peer to log the upgrade request, whose query carries the app key.
            await(printed, "peer: > GET /?=key&=");
            until(reporter::isReady);
            reporter.sendJson(new JSONObject().put("n", 1));
            // Opcode 1 is a WebSocket text frame. The sent object arrives wrapped under the key
            // "".
            await(printed, "peer: received (opcode 1) {\"\":{\"n\":1}}");
            reporter.listener.onViewRequest(new JSONObject());
            // A view request with an empty object makes the reporter send a text frame whose value
            // under "" begins with an array.
            await(printed, "peer: received (opcode 1) {\"\":{\"\":[");
            reporter.stop();
            // 1000 is the WebSocket normal-closure code.
            await(printed, "peer: close 1000");
            until(() -> !reporter.isReady());
        }
        finally
        {
            peer.destroy();
            pushed.delete();
            signatureChecked.set(null, null);
        }
    }

    @Test
    public void withNoPeerListeningTheConnectFailureIsLoggedAndTheChannelReset() throws Exception
    {
        // freePort returns a port whose socket is already closed, so the connection attempt is
        // refused.
        final String endpoint = "ws://127.0.0.1:" + freePort() + "/";
        EventReporter reporter = reporter(endpoint, core());
        reporter.sendIfEnabled();
        // Transport logs the endpoint followed by the exception class name. The helper polls for
        // that line for up to 10 seconds.
        until(() -> ShadowLog.getLogsForTag(Transport.TAG).stream().anyMatch(l -> l.msg.startsWith(endpoint + " java.net.ConnectException")));
        assertFalse(reporter.isReady());
        reporter.stop();
    }

    @Test
    public void withAStoredStateLackingItsConfigSetupStartsAndTheFailedConfigRequestIsTriedAgain() throws Exception
    {
        Context context = core().getContext();
        // The saved state carries null where the config would be.
        new PersistentStore(context, StateStore.class.getSimpleName()).write(new JSONObject("{\"\":[\"a\",\"t\",\"u\",\"s\",null,[7],1]}"));
        ShadowLog.clear();
        Apptimize.applyProperties(context, new Properties());
        TaskRunner.runAndWait(() -> { });
        ApptimizeCore core = Apptimize.getCore();
        assertNull(core.getExperimentStore().getCurrentState());
        // the config request reaches ApiClient, fails on the empty URL, goes to the failure handling and is asked again
        until(() ->
        {
            int stage = 0;
            for (ShadowLog.LogItem item : ShadowLog.getLogs())
            {
                // Matches alternate. An even stage looks for an ApiClient log starting with the
                // app key and an odd stage for a SyncController log. The sequence ApiClient,
                // SyncController, ApiClient, SyncController, ApiClient reaches stage 5.
                if (stage % 2 == 1 ? item.tag.equals(SyncController.TAG) : item.tag.equals(ApiClient.TAG) && item.msg.startsWith(core.getAppKey()))
                {
                    stage++;
                }
            }
            // two failed rounds, each followed by another request: the old core's round and the new one's alone can't
            return stage > 4;
        });
    }

    // The facade is set up once per class loader, which Robolectric shares between test classes
    private static ApptimizeCore core()
    {
        Context app = RuntimeEnvironment.getApplication();
        // The activity entries are declared before setup, as in ForegroundLifecycleTest.
        ProcessSyncTest.declareApp(RuntimeEnvironment.getApplication());
        Apptimize.setup(app, "key");
        TaskRunner.runAndWait(() -> { });
        // If no core exists after setup, as after an earlier test's shutDown, applyProperties is
        // called to build one.
        if (Apptimize.getCore() == null)
        {
            Apptimize.applyProperties(app, new Properties());
            TaskRunner.runAndWait(() -> { });
        }
        return Apptimize.getCore();
    }

    // Runs what the SDK has handed to its background thread and then to the main thread
    private static void idle() throws Exception
    {
        // Waiting on an empty task lets work queued earlier on the background thread run. Idling
        // the main looper then runs what that work posted there.
        Threads.background.submit(() -> { }).get();
        ShadowLooper.idleMainLooper();
    }

    // Built as Apptimize.start builds it
    private static EventReporter reporter(String endpoint, ApptimizeCore core)
    {
        return new EventReporter(core.getAppKey(), "user", "device", endpoint, new TransportOptions(0), core.getExperimentStore(),
                PreferencesOwner.getInstance(), Apptimize.sdk, false);
    }

    private static int freePort() throws IOException
    {
        // Port 0 makes the system choose. The socket is closed on return, so the port is free but
        // not reserved.
        try (ServerSocket socket = new ServerSocket(0))
        {
            return socket.getLocalPort();
        }
    }

    private static BlockingQueue<String> lines(Process process)
    {
        final BlockingQueue<String> lines = new LinkedBlockingQueue<String>();
        final BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
        // readLine returns null at end of stream, once the peer exits or is destroyed. Read errors
        // just end the loop.
        Thread thread = new Thread(() ->
        {
            try
            {
                for (String line; (line = reader.readLine()) != null; )
                {
                    lines.add(line);
                }
            }
            catch (IOException ignored)
            {
            }
        });
        // As a daemon, this thread does not keep the JVM alive if the peer's output never closes.
        thread.setDaemon(true);
        thread.start();
        return lines;
    }

    private static void await(BlockingQueue<String> lines, String prefix) throws InterruptedException
    {
        // Each poll waits up to 20 seconds. Lines that don't match are dropped, so a later await
        // sees only lines printed after this match. A 20-second silence fails with the prefix as
        // the message.
        for (String line; (line = lines.poll(20, TimeUnit.SECONDS)) != null; )
        {
            if (line.startsWith(prefix))
            {
                return;
            }
        }
        fail(prefix);
    }

    private static void until(BooleanSupplier condition) throws InterruptedException
    {
        // Checks the condition, then sleeps 10 ms between tries. The assertion fails once the
        // 10-second deadline passes.
        for (long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(10); !condition.getAsBoolean(); Thread.sleep(10))
        {
            assertTrue(System.nanoTime() < end);
        }
    }
}
