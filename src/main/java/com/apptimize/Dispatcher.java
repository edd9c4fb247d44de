package com.apptimize;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Uploads the gathered results, events and state to the result servers on its own thread: at once on
 * {@link #sync()}, or one upload interval after a change on {@link #schedule()}. A config the server answers
 * with is handed to the manager.
 */
class Dispatcher
{
    private static final String TAG = Dispatcher.class.getSimpleName();

    private final ApiClient api;
    private final ProxyConfig context;
    private final long intervalMillis;
    private final ScheduledExecutorService thread = Executors.newSingleThreadScheduledExecutor();
    private ExperimentManager manager;
    private ScheduledFuture<?> scheduled;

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
        ExperimentManager target;
        synchronized (this)
        {
            target = manager;
        }
        target.refreshExperiments();
    }

    /**
     * Sends the results to the first of the result servers that takes them.
     *
     * @return the connection that took them, or null when none did
     */
    public HttpURLConnection send(List ids, StoredState state, RequestData request, Map customAttributes, Map deviceAttributes, long lastEtag, List pendingEvents, ConfigSnapshot snapshot)
    {
        byte[] body;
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
                    .toString()
                    .getBytes(StandardCharsets.UTF_8);
        }
        catch (JSONException e)
        {
            Logger.warn(TAG, e.getClass().getSimpleName(), e);
            return null;
        }
        for (Object id : ids)
        {
            try
            {
                HttpURLConnection connection = api.openConnection(new URL(String.valueOf(id)));
                if (connection == null)
                {
                    continue;
                }
                connection.setDoOutput(true);
                connection.setFixedLengthStreamingMode(body.length);
                OutputStream out = connection.getOutputStream();
                try
                {
                    out.write(body);
                }
                finally
                {
                    out.close();
                }
                int status = connection.getResponseCode();
                if (status < HttpURLConnection.HTTP_OK || status >= HttpURLConnection.HTTP_MULT_CHOICE)
                {
                    Logger.warn(TAG, String.valueOf(status));
                    connection.disconnect();
                    continue;
                }
                takeConfig(connection, state);
                return connection;
            }
            catch (IOException e)
            {
                Logger.warn(TAG, e.getClass().getSimpleName(), e);
            }
        }
        return null;
    }

    /**
     * Hands a config the server answered with to the manager.
     */
    private void takeConfig(HttpURLConnection connection, StoredState state) throws IOException
    {
        InputStream in = connection.getInputStream();
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        try
        {
            byte[] buffer = new byte[4096];
            int count;
            while ((count = in.read(buffer)) > 0)
            {
                data.write(buffer, 0, count);
            }
        }
        finally
        {
            in.close();
        }
        String answer = new String(data.toByteArray(), StandardCharsets.UTF_8).trim();
        if (answer.length() == 0)
        {
            return;
        }
        try
        {
            ExperimentConfig config = ExperimentConfig.fromJson(new JSONObject(answer), context);
            manager.receiveConfig(config, state.getTeamId(), state.getUserId());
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
