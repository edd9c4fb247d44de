/*
 * Exercises the SDK's cross-process coordination under Robolectric. The @Before method declares
 * both processes, the service and the pid of each process, sets the current pid to 100, turns on
 * real service binding and resets the SDK's statics. Each test then sets up the SDK, binds to
 * ApptimizeService as the remote process, and sends Messages to the hub. The hub's replies arrive
 * on a main-looper handler that copies them into a queue, which the tests poll through await.
 * Covered are binding during setup, the foreground lease, a stop sent from the remote process, and
 * the shutdown notice.
 */
package com.apptimize;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.content.pm.ServiceInfo;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowProcess;

/**
 * A two-process app (an activity in the app's process, one in ":remote", ApptimizeService in the app's process):
 * setup runs in the app's process (pid 100); the test plays the ":remote" process (pid 200), binding to the service
 * with the connector's Intent and sending the connector's messages.
 */
@RunWith(RobolectricTestRunner.class)
public class ProcessSyncTest
{
    private Application app;
    private Messenger hub;
    /**
     * Holds at most 10 replies: add throws IllegalStateException if more than 10 pile up unread.
     */
    private final BlockingQueue<Message> replies = new ArrayBlockingQueue<Message>(10);
    private final Messenger remote = new Messenger(new Handler(Looper.getMainLooper())
    {
        @Override
        public void handleMessage(Message message)
        {
            // The message is copied because the Looper recycles the original once handleMessage
            // returns.
            replies.add(Message.obtain(message));
        }
    });

    /** Declares the app's activities as a manifest would: one in the app's own process, one in each further process. */
    static void declareApp(Application app, String... otherProcesses)
    {
        // Index 0 is the app's own process and the further processes follow in order. For example,
        // declareApp(app, main + ":remote") yields Activity in main and Activity1 in ":remote".
        // The index suffix gives each entry its own class name.
        String[] processes = new String[otherProcesses.length + 1];
        processes[0] = app.getApplicationInfo().processName;
        System.arraycopy(otherProcesses, 0, processes, 1, otherProcesses.length);
        for (int i = 0; i < processes.length; i++)
        {
            ActivityInfo activity = new ActivityInfo();
            activity.name = Activity.class.getName() + (i == 0 ? "" : i);
            activity.packageName = app.getPackageName();
            activity.processName = processes[i];
            activity.applicationInfo = app.getApplicationInfo();
            shadowOf(app.getPackageManager()).addOrUpdateActivity(activity);
        }
    }

    /** The sandbox keeps Apptimize's statics between tests and classes: shut down and forget the setup, as a new process. */
    static void forgetSetup() throws Exception
    {
        Apptimize.shutDown();
        // Clearing the static setupContext by reflection after shutDown lets the next setup run as
        // it would in a fresh process.
        Field context = Apptimize.class.getDeclaredField("setupContext");
        context.setAccessible(true);
        context.set(null, null);
    }

    @Before
    public void twoProcessApp() throws Exception
    {
        app = RuntimeEnvironment.getApplication();
        String main = app.getApplicationInfo().processName;
        declareApp(app, main + ":remote");
        ServiceInfo service = new ServiceInfo();
        service.name = ApptimizeService.class.getName();
        service.packageName = app.getPackageName();
        service.processName = main;
        service.applicationInfo = app.getApplicationInfo();
        shadowOf(app.getPackageManager()).addOrUpdateService(service);
        // Pids 100 and 200 match ShadowProcess.setPid(100) below and the arg1 of 200 that send()
        // puts on every message from the remote side.
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Arrays.asList(
            new RunningAppProcessInfo(main, 100, null), new RunningAppProcessInfo(main + ":remote", 200, null)));
        ShadowProcess.setPid(100);
        System.setProperty("robolectric.bindRealServices", "true");
        forgetSetup();
    }

    @After
    public void shutDown()
    {
        Apptimize.shutDown();
        // Cleared again so the binding property does not carry over into other test classes
        // sharing the JVM.
        System.clearProperty("robolectric.bindRealServices");
    }

    static void await(Callable<Boolean> condition) throws Exception
    {
        // Polls up to 500 times, idling the main looper and sleeping 10 ms each round, so the wait
        // is about 5 seconds plus looper work. The final assertTrue turns a timeout into a test
        // failure.
        for (int i = 0; i < 500 && !condition.call(); i++)
        {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        assertTrue(condition.call());
    }

    /** The ":remote" process binds as the connector does; returns the binder the service answers with. */
    private IBinder bind() throws Exception
    {
        // A one-element array lets the anonymous connection store the binder where the await
        // lambda can read it.
        final IBinder[] bound = {null};
        app.bindService(new Intent(app, ApptimizeService.class), new ServiceConnection()
        {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder)
            {
                bound[0] = binder;
            }

            @Override
            public void onServiceDisconnected(ComponentName name)
            {
            }
        }, Context.BIND_AUTO_CREATE);
        // onServiceConnected runs on the main looper, which await idles on each round.
        await(() -> bound[0] != null);
        hub = new Messenger(bound[0]);
        return bound[0];
    }

    /** A message of the ":remote" process to the hub; returns the hub's answer when one is expected. */
    private Message send(int what, boolean answered) throws Exception
    {
        // The what code is passed in, arg1 is 200 (the remote pid) and arg2 is 0.
        Message message = Message.obtain(null, what, 200, 0);
        // replyTo points at the handler that fills replies, so the hub's answers reach the queue.
        message.replyTo = remote;
        hub.send(message);
        if (!answered)
        {
            return null;
        }
        await(() -> !replies.isEmpty());
        // take() does not block here because await has already seen the queue non-empty.
        return replies.take();
    }

    private static Object field(Object owner, String name) throws Exception
    {
        // getDeclaredField looks only at the runtime class itself, so inherited fields are not
        // found.
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    @Test
    public void bindingRightAfterSetupGetsTheHub() throws Exception
    {
        final CountDownLatch building = new CountDownLatch(1);
        // This task holds the TaskRunner for up to 10 seconds, until the latch is counted down, so
        // the setup posted after it cannot finish while bind() runs.
        TaskRunner.post(() -> {
            try
            {
                building.await(10, TimeUnit.SECONDS);
            }
            catch (InterruptedException e)
            {
                Thread.currentThread().interrupt();
            }
        });
        Apptimize.setup(app, "key");
        IBinder binder = bind(); // while setup still runs on its thread
        building.countDown();
        TaskRunner.runAndWait(() -> { });
        // The binder handed out during setup must be the one the broadcaster's messenger holds
        // once setup is done.
        assertSame(Apptimize.sdk.getServiceState().getBroadcaster().getMessenger().getBinder(), binder);
    }

    @Test
    public void foregroundProcessHoldsTheLeaseAndItsDashboardConnectionFollows() throws Exception
    {
        Apptimize.setup(app, "key");
        TaskRunner.runAndWait(() -> { });
        bind();
        final Object broadcaster = Apptimize.sdk.getServiceState().getBroadcaster();
        EventReporter reporter = Apptimize.getCore().getReporter();
        // field returns a Boolean, which assertEquals compares with the autoboxed false.
        assertEquals(false, field(reporter, "active")); // no lease yet

        ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).setup();
        await(() -> (Integer) field(broadcaster, "activePid") == 100);
        // While pid 100 is active, a code-4 message from pid 200 is answered with arg1 0. Once
        // activePid drops to 0, the same message gets 1.
        assertEquals(0, send(4, true).arg1); // one process at a time

        activity.pause().stop();
        // The reporter is checked straight after stop(), while the lease release is awaited,
        // because the broadcaster's activePid changes asynchronously.
        assertEquals(false, field(reporter, "active"));
        await(() -> (Integer) field(broadcaster, "activePid") == 0);
        assertEquals(1, send(4, true).arg1);
        // Code 5 expects no answer. The restart that follows must bring activePid back to 100 and
        // reactivate the reporter.
        send(5, false);

        activity.restart();
        await(() -> (Boolean) field(reporter, "active")); // connected again once granted
        assertEquals(100, field(broadcaster, "activePid"));
    }

    @Test
    public void stopFromAnotherProcessShutsThisSdkDown() throws Exception
    {
        Apptimize.setup(app, "key");
        TaskRunner.runAndWait(() -> { });
        assertNotNull(Apptimize.getCore());
        bind();
        // Code 6 expects no answer. The test then waits until the core is gone.
        send(6, false);
        await(() -> Apptimize.getCore() == null);
    }

    @Test
    public void shutdownTellsTheOtherProcessesAndLaterOnes() throws Exception
    {
        Apptimize.setup(app, "key");
        TaskRunner.runAndWait(() -> { });
        bind();
        // A code-2 message is answered with what 4. After shutDown the hub sends what 5
        // unprompted, and a later code-2 message gets 4 followed by 5.
        assertEquals(4, send(2, true).what); // registered
        Apptimize.shutDown();
        await(() -> !replies.isEmpty());
        assertEquals(5, replies.take().what);

        assertEquals(4, send(2, true).what); // a process registering later is told at once
        await(() -> !replies.isEmpty());
        assertEquals(5, replies.take().what);
    }
}
