package com.apptimize;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;

import java.util.HashMap;
import java.util.Map;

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
        multiProcess = AppUtils.hasForeignActivity(appContext);
        if (multiProcess)
        {
            sink = new ApptimizeServiceConnector(this, appContext, errorSink);
        }
        else
        {
            sink = new EventForwarder(this);
        }
        sink.connect();
    }

    /** Where this process's calls, lease requests and stop go. */
    RemoteCallSink getSink()
    {
        return sink;
    }

    /** The hub; made when ApptimizeService binds in this process (its onBind). */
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
}
