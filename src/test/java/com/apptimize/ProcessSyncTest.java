package com.apptimize;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ServiceInfo;
import android.os.Binder;
import android.os.Handler;
import android.os.IInterface;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.Callable;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowProcess;

@RunWith(RobolectricTestRunner.class)
public class ProcessSyncTest
{
    public static class Target implements SyncCallbacks
    {
        EventRecorder recorder;
        String value = "";
        int resets;
        public void set(String v) { value = v; recorder.track("set", getChecksum(), v); }
        public long getChecksum() { return value.hashCode(); }
        public void start() {}
        public void stop() {}
        public void reset() { resets++; }
    }

    static Target target(ServiceStateController c) throws Exception
    {
        Target t = new Target();
        t.recorder = new EventRecorderBuilder(t).withCallback("set", Target.class.getMethod("set", String.class)).build(c);
        return t;
    }

    static RemoteCallSink sink(ServiceStateController c) throws Exception
    {
        Field f = ServiceStateController.class.getDeclaredField("sink");
        f.setAccessible(true);
        return (RemoteCallSink) f.get(c);
    }

    static void await(Callable<Boolean> c) throws Exception
    {
        for (int i = 0; i < 500 && !c.call(); i++) { ShadowLooper.idleMainLooper(); Thread.sleep(10); }
        assertTrue(c.call());
    }

    @Test
    public void singleProcessCallGoesThroughForwarder() throws Exception
    {
        ServiceStateController c = new ProxyConfig(RuntimeEnvironment.getApplication(), new Properties()).getServiceState();
        RemoteCallSink sink = sink(c);
        assertTrue(sink instanceof EventForwarder);
        Target t = target(c);
        t.set("a");
        assertEquals(1, t.resets);
        t.recorder.trackWithParams("set", 1L, "b");
        t.recorder.recordValue(2L);
        assertEquals(1, t.resets);
        final int[] granted = {0};
        sink.setListener(() -> granted[0]++);
        sink.requestSync();
        assertEquals(1, granted[0]);
    }

    @Test
    public void multiProcessCallReachesHubWithEmptyKeys() throws Exception
    {
        Application app = RuntimeEnvironment.getApplication();
        String pkg = app.getPackageName();
        ServiceInfo svc = new ServiceInfo();
        svc.name = ApptimizeService.class.getName();
        svc.packageName = pkg;
        svc.processName = pkg;
        svc.applicationInfo = app.getApplicationInfo();
        ServiceInfo remote = new ServiceInfo();
        remote.name = "Remote";
        remote.packageName = pkg;
        remote.processName = pkg + ":remote";
        remote.applicationInfo = svc.applicationInfo;
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(pkg).services = new ServiceInfo[] {svc, remote};
        shadowOf(app.getPackageManager()).addOrUpdateService(svc);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Arrays.asList(
            new RunningAppProcessInfo(pkg, 100, null), new RunningAppProcessInfo(remote.processName, 200, null)));
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ApptimizeService.class), new Binder()
        {
            @Override
            public IInterface queryLocalInterface(String descriptor)
            {
                return new ApptimizeService().onBind(null).queryLocalInterface(descriptor);
            }
        });
        ShadowProcess.setPid(200);
        ServiceStateController other = new ProxyConfig(app, new Properties()).getServiceState();
        ShadowProcess.setPid(100);
        ServiceStateController hub = new ProxyConfig(app, new Properties()).getServiceState();
        assertTrue(hub.handlesInProcess());
        assertFalse(other.handlesInProcess());
        final ApptimizeServiceConnector a = (ApptimizeServiceConnector) sink(hub);
        ApptimizeServiceConnector b = (ApptimizeServiceConnector) sink(other);
        Target hubTarget = target(hub);
        Target t = target(other);

        final int[] granted = {0};
        b.setListener(() -> granted[0]++);
        b.requestSync();
        await(() -> granted[0] == 1);

        t.set("v");
        t.recorder.trackWithParams("set", 1L, "w");
        assertEquals("r".hashCode(), t.recorder.invoke("set", "r"));
        assertEquals("r".hashCode(), t.recorder.invoke("", "z"));
        assertEquals("r", t.value);
        hubTarget.set("h");
        b.stop();
        await(() -> a.stopped);
        List<String> failed = new ArrayList<String>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(ProcessBroadcaster.TAG))
        {
            failed.add(item.throwable.getStackTrace()[0].getMethodName());
        }
        Collections.sort(failed);
        assertEquals(Arrays.asList("processMessage", "pruneDeadProcesses", "pruneDeadProcesses"), failed);
        assertEquals(0, hubTarget.resets + t.resets);
        assertTrue(ShadowLog.getLogsForTag("ErrorSink").isEmpty());
    }

    @Test
    public void recheckReportsMismatchOnlyWhenChecksumsDiffer() throws Exception
    {
        Application app = RuntimeEnvironment.getApplication();
        ServiceStateController c = new ServiceStateController(app, new ErrorSink());
        Target t = target(c);
        ApptimizeServiceConnector conn = new ApptimizeServiceConnector(c, app, new ErrorSink());
        String channel = Target.class.getName();
        conn.pendingTimers.put(channel, null);
        new ChecksumRunnable(conn, channel, 7L, 0L).run();
        assertEquals(1, t.resets);
        assertFalse(conn.pendingTimers.containsKey(channel));
        List<ShadowLog.LogItem> reports = ShadowLog.getLogsForTag("ErrorSink");
        assertEquals(1, reports.size());
        assertEquals("VALUE_MISMATCH{=0}", reports.get(0).msg);
        new ChecksumRunnable(conn, channel, 0L, 7L).run();
        assertEquals(2, t.resets);
        assertEquals(1, ShadowLog.getLogsForTag("ErrorSink").size());
    }

    @Test
    public void hubLeaseAndStopGiveEachReceiverItsOwnMessage() throws Exception
    {
        Application app = RuntimeEnvironment.getApplication();
        ServiceStateController c = new ServiceStateController(app, new ErrorSink());
        Messenger hub = c.getBroadcaster().getMessenger();
        final List<Integer> replies = Collections.synchronizedList(new ArrayList<Integer>());
        Messenger me = new Messenger(new Handler(Looper.getMainLooper())
        {
            @Override
            public void handleMessage(Message m) { replies.add(m.arg1); }
        });
        int[][] steps = {{4, 200}, {4, 300}, {4, 200}, {5, 300}, {4, 300}, {5, 200}, {4, 300}};
        for (int[] s : steps)
        {
            Message m = Message.obtain(null, s[0], s[1], 0);
            m.replyTo = me;
            hub.send(m);
        }
        await(() -> replies.size() == 5);
        assertEquals(Arrays.asList(1, 0, 1, 0, 1), replies);

        final ApptimizeServiceConnector[] conns = new ApptimizeServiceConnector[3];
        for (int i = 0; i < 3; i++)
        {
            ShadowProcess.setPid(400 + i);
            conns[i] = new ApptimizeServiceConnector(c, app, new ErrorSink());
        }
        new MessengerConnection(conns[0]).onServiceConnected(null, hub.getBinder());
        new MessengerConnection(conns[1]).onServiceConnected(null, hub.getBinder());
        hub.send(Message.obtain(null, 6));
        await(() -> conns[0].stopped && conns[1].stopped);
        new MessengerConnection(conns[2]).onServiceConnected(null, hub.getBinder());
        await(() -> conns[2].stopped);
    }
}
