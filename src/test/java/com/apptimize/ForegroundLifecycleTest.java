/*
 * Checks that an event reporter opens a socket to a loopback server once an activity is started,
 * and closes it when that activity stops. The SDK is set up first. A reporter aimed at the local
 * server is then attached to a lifecycle tracker through a foreground listener. A Robolectric
 * activity is driven through setup, which should open the connection, and then through pause and
 * stop, which should end it.
 */
package com.apptimize;

import android.app.Activity;
import android.app.Application;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ForegroundLifecycleTest
{
    @Test
    public void dashboardLinkIsOpenWhileAnActivityIsStarted() throws Exception
    {
        Application app = RuntimeEnvironment.getApplication();
        ProcessSyncTest.declareApp(app);
        Apptimize.setup(app, "key");
        // An empty task is run and waited on so that the setup work posted before it has had its
        // turn before the core is read.
        TaskRunner.runAndWait(() -> { });
        ApptimizeCore core = Apptimize.getCore();
        // Port 0 lets the system pick a free port and the backlog is 1. The 10-second accept
        // timeout makes a missing connection fail the test instead of hanging it.
        ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        server.setSoTimeout(10000);
        EventReporter reporter = new EventReporter("key", "user", "device", "ws://127.0.0.1:" + server.getLocalPort() + "/",
                new TransportOptions(5000), core.getExperimentStore(), PreferencesOwner.getInstance(), Apptimize.sdk, false);
        new LifecycleTracker(app).addListener(new ForegroundListener(reporter));

        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
        Socket link = server.accept();
        controller.pause().stop();
        link.setSoTimeout(10000);
        InputStream in = link.getInputStream();
        // read() returns -1 only once the reporter closes its side, so leaving this loop shows
        // that stopping the activity ended the link. The 10-second read timeout bounds the wait.
        while (in.read() != -1)
        {
        }
        link.close();
        server.close();
    }
}
