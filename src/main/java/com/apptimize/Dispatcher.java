package com.apptimize;

import java.net.HttpURLConnection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Uploads the gathered results, events and state to the result servers on its own thread: at once on
 * {@link #sync()}, or one upload interval after a change on {@link #schedule()}. While no config is stored it
 * asks for one instead. A failed round goes to the config manager's failure handling and is tried again one
 * upload interval later.
 */
class Dispatcher implements SyncController
{
    private static final String TAG = Dispatcher.class.getSimpleName();
    // config request URL, held in the encoded table
    private static final String[] urls = { "" };

    private final ApiClient api;
    private final ProxyConfig context;
    private final long intervalMillis;
    private final ScheduledExecutorService thread = Executors.newSingleThreadScheduledExecutor();
    private ExperimentManager manager;
    private ScheduledFuture<?> scheduled;
    // set when the last attempt failed, also by send when no server took the results
    private volatile boolean failed;

    Dispatcher(ApiClient api, ProxyConfig context, long intervalMillis)
    {
        this.api = api;
        this.context = context;
        this.intervalMillis = intervalMillis;
    }

    public synchronized void attach(ExperimentManager manager)
    {
        this.manager = manager;
    }

    /**
     * Uploads one upload interval from now, unless an upload is already due.
     */
    public synchronized void schedule()
    {
        if (manager == null || thread.isShutdown() || (scheduled != null && !scheduled.isDone()))
        {
            return;
        }
        scheduled = thread.schedule(new Runnable()
        {
            @Override
            public void run()
            {
                upload();
            }
        }, intervalMillis, TimeUnit.MILLISECONDS);
    }

    /**
     * Uploads now.
     */
    public synchronized void sync()
    {
        if (manager == null || thread.isShutdown())
        {
            return;
        }
        if (scheduled != null)
        {
            scheduled.cancel(false);
        }
        scheduled = thread.schedule(new Runnable()
        {
            @Override
            public void run()
            {
                upload();
            }
        }, 0, TimeUnit.MILLISECONDS);
    }

    private void upload()
    {
        new EnvironmentCheckTask(this, context).run();
    }

    /**
     * Asks for a config while none is stored, else uploads.
     *
     * @return whether the server answered
     */
    @Override
    public boolean attempt()
    {
        final ExperimentManager target;
        synchronized (this)
        {
            target = manager;
        }
        failed = false;
        if (target.getCurrentState() == null)
        {
            failed = true;
            api.requestConfig(urls[0], target.getUserId(), new ResponseCallback<JSONObject>()
            {
                @Override
                public void onSkipped()
                {
                }

                @Override
                public void onSuccess(JSONObject json, HttpURLConnection conn)
                {
                    failed = false;
                    takeConfig(json, target);
                }

                @Override
                public void onFailure()
                {
                }

                @Override
                public void onNotModified()
                {
                    failed = false;
                }
            });
        }
        else
        {
            target.refreshExperiments();
        }
        return !failed;
    }

    @Override
    public void handleFailure()
    {
        ExperimentManager target;
        synchronized (this)
        {
            target = manager;
        }
        target.handleFailure();
    }

    /**
     * Tries a failed round again one upload interval later.
     */
    @Override
    public void finish()
    {
        if (failed)
        {
            synchronized (this)
            {
                scheduled = null;
            }
            schedule();
        }
    }

    /**
     * Sends the results to the first of the result servers that takes them.
     *
     * @return the connection that took them, or null when none did
     */
    public HttpURLConnection send(List ids, StoredState state, RequestData request, Map customAttributes, Map deviceAttributes, long lastEtag, List pendingEvents, ConfigSnapshot snapshot)
    {
        String body;
        try
        {
            JSONArray exposures = new JSONArray();
            if (snapshot != null)
            {
                for (ExposureRecord record : snapshot.exposures())
                {
                    exposures.put(record.toJson());
                }
            }
            body = new JSONArray()
                    .put(state.toJson())
                    .put(request.toJson())
                    .put(new JSONObject(customAttributes))
                    .put(new JSONObject(deviceAttributes))
                    .put(lastEtag)
                    .put(new JSONArray(pendingEvents))
                    .put(exposures)
                    .toString();
        }
        catch (JSONException e)
        {
            Logger.warn(TAG, e.getClass().getSimpleName(), e);
            return null;
        }
        for (Object id : ids)
        {
            AtomicReference<HttpURLConnection> taken = new AtomicReference<HttpURLConnection>();
            api.sendEvents(String.valueOf(id), body, new ConnectionCapturingCallback<JSONObject>(api, taken));
            if (taken.get() != null)
            {
                return taken.get();
            }
        }
        failed = true;
        return null;
    }

    /**
     * Hands a config the server answered with to the crash/kill guard and to the manager.
     */
    private void takeConfig(JSONObject json, ExperimentManager target)
    {
        Apptimize.logHandler.applyConfig(json);
        try
        {
            ExperimentConfig config = ExperimentConfig.fromJson(json, context);
            target.receiveConfig(config, "", target.getUserId());
        }
        catch (Exception e)
        {
            Logger.warn(TAG, e.getClass().getSimpleName(), e);
        }
    }

    public synchronized void stop()
    {
        if (scheduled != null)
        {
            scheduled.cancel(false);
        }
        thread.shutdown();
    }
}
