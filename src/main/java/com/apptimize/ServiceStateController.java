package com.apptimize;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ComponentInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Keeps the state of the targets (EventRecorder channels) alike in every process of the app.
 * Recorded calls go to a RemoteCallSink: EventForwarder when the app has one process, otherwise
 * ApptimizeServiceConnector, which talks to ApptimizeService. The process that hosts the service
 * also holds the hub (ProcessBroadcaster) and hands its own calls to it directly.
 */
class ServiceStateController
{
    static int flag;

    private static final String TAG = ServiceStateController.class.getSimpleName();

    private static volatile ServiceStateController instance;

    private final Map<String, EventRecorder> entries = new HashMap<String, EventRecorder>();
    private final Context context;
    private final ErrorSink errorSink;
    private final boolean multiProcess;
    private volatile ProcessBroadcaster broadcaster;
    private Handler hubHandler;
    private final RemoteCallSink sink;

    ServiceStateController(Context context, ErrorSink errorSink)
    {
        Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.context = appContext;
        this.errorSink = errorSink;
        multiProcess = appProcessNames(appContext).size() > 1;
        if (multiProcess)
        {
            if (isServiceProcess(appContext))
            {
                getBroadcaster();
            }
            sink = new ApptimizeServiceConnector(this, appContext, errorSink);
        }
        else
        {
            sink = new EventForwarder(this);
        }
        instance = this;
        sink.connect();
    }

    /** The controller of this process, for ApptimizeService. */
    static ServiceStateController getInstance()
    {
        return instance;
    }

    /** The hub; made when this process turns out to host ApptimizeService. */
    synchronized ProcessBroadcaster getBroadcaster()
    {
        if (broadcaster == null)
        {
            hubHandler = new Handler(LooperProvider.getInstance().getLooper());
            broadcaster = new ProcessBroadcaster(this, context, errorSink);
        }
        return broadcaster;
    }

    /** Called by EventRecorderBuilder.build for each recorder it makes. */
    void register(String channel, EventRecorder recorder)
    {
        synchronized (entries)
        {
            entries.put(channel, recorder);
        }
    }

    EventRecorder findEntry(String channel)
    {
        synchronized (entries)
        {
            return entries.get(channel);
        }
    }

    boolean isDeduplicating()
    {
        return multiProcess;
    }

    boolean handlesInProcess()
    {
        return broadcaster != null;
    }

    void handleEvent(Message message)
    {
        sendToHub(message);
    }

    void handleValue(Message message)
    {
        sendToHub(message);
    }

    void track(String channel, String method, long checksum, Object[] args)
    {
        sink.reportEvent(channel, method, checksum, args);
    }

    void recordWithParams(String channel, String method, long checksum, Object[] args)
    {
        sink.reportValue(channel, method, checksum, args);
    }

    void prepareRecord()
    {
        sink.connect();
    }

    /** In the service's process: tells the other processes the channel's value has changed. */
    void trackValue(final String channel, final long value)
    {
        final ProcessBroadcaster broadcaster = this.broadcaster;
        if (broadcaster != null)
        {
            hubHandler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    broadcaster.broadcastInvalidate(channel, value);
                }
            });
        }
    }

    // The hub handles the message on its own looper, as it does messages from other processes.
    private void sendToHub(Message message)
    {
        try
        {
            broadcaster.getMessenger().send(message);
        }
        catch (RemoteException e)
        {
            Logger.error(TAG, String.valueOf(e.getMessage()), e);
        }
    }

    private static Set<String> appProcessNames(Context context)
    {
        Set<String> names = new HashSet<String>();
        try
        {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(),
                PackageManager.GET_ACTIVITIES | PackageManager.GET_SERVICES
                    | PackageManager.GET_RECEIVERS | PackageManager.GET_PROVIDERS);
            String mainProcess = info.applicationInfo != null ? info.applicationInfo.processName : null;
            addProcessNames(names, info.activities, mainProcess);
            addProcessNames(names, info.services, mainProcess);
            addProcessNames(names, info.receivers, mainProcess);
            addProcessNames(names, info.providers, mainProcess);
        }
        catch (PackageManager.NameNotFoundException e)
        {
            Logger.error(TAG, String.valueOf(e.getMessage()), e);
        }
        return names;
    }

    private static void addProcessNames(Set<String> names, ComponentInfo[] components, String mainProcess)
    {
        if (components == null)
        {
            return;
        }
        for (ComponentInfo component : components)
        {
            names.add(component.processName != null ? component.processName : mainProcess);
        }
    }

    private static boolean isServiceProcess(Context context)
    {
        try
        {
            String serviceProcess = context.getPackageManager()
                .getServiceInfo(new ComponentName(context, ApptimizeService.class), 0).processName;
            return serviceProcess != null && serviceProcess.equals(currentProcessName(context));
        }
        catch (PackageManager.NameNotFoundException e)
        {
            Logger.error(TAG, String.valueOf(e.getMessage()), e);
            return false;
        }
    }

    private static String currentProcessName(Context context)
    {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes =
            activityManager != null ? activityManager.getRunningAppProcesses() : null;
        if (processes != null)
        {
            for (ActivityManager.RunningAppProcessInfo process : processes)
            {
                if (process.pid == android.os.Process.myPid())
                {
                    return process.processName;
                }
            }
        }
        return Build.VERSION.SDK_INT >= 28 ? Application.getProcessName() : null;
    }
}
