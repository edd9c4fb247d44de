package com.apptimize;

import android.content.Context;
import android.net.ConnectivityManager;

import java.util.HashSet;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * The SDK's one context object (also called the environment): its error reporter, threads, settings,
 * network state and the cross-process state controller.
 */
class ProxyConfig implements StateSource
{
    private final Context context;
    private final ErrorSink errorReporter;
    private final Worker worker;
    private final Queue queue;
    private final Scheduler scheduler;
    private final Settings config;
    private final NetworkState networkState;
    private volatile ServiceStateController serviceState;

    ProxyConfig(Context context, Properties properties)
    {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.errorReporter = new ErrorSink();
        this.worker = new Worker();
        this.queue = new Queue();
        this.scheduler = new Scheduler(queue);
        this.config = new Settings(ApptimizeCore.isRollbackEnabled(properties));
        this.networkState = new NetworkState(this.context);
    }

    ErrorSink getErrorReporter()
    {
        return errorReporter;
    }

    Worker getWorker()
    {
        return worker;
    }

    /** The SDK's serial queue; ExperimentManager's callbacks run on it too. */
    Queue getQueue()
    {
        return queue;
    }

    Queue callbackThread()
    {
        return queue;
    }

    Scheduler scheduler()
    {
        return scheduler;
    }

    Settings getConfig()
    {
        return config;
    }

    NetworkState getNetworkState()
    {
        return networkState;
    }

    StateSource stateSource()
    {
        return this;
    }

    /** A reset state starts without overrides. */
    @Override
    public Set<Long> defaultOverrides()
    {
        return new HashSet<Long>();
    }

    /** Built on first use: it binds to the other processes of the app. */
    ServiceStateController getServiceState()
    {
        if (serviceState == null)
        {
            synchronized (this)
            {
                if (serviceState == null)
                {
                    serviceState = new ServiceStateController(context, errorReporter);
                }
            }
        }
        return serviceState;
    }

    /** One thread that runs the posted tasks in order. */
    static class Queue implements Executor, ThreadFactory
    {
        private volatile Thread thread;
        private final ExecutorService executor = Executors.newSingleThreadExecutor(this);

        @Override
        public Thread newThread(Runnable r)
        {
            Thread t = new Thread(r, ProxyConfig.class.getSimpleName());
            t.setDaemon(true);
            thread = t;
            return t;
        }

        @Override
        public void execute(Runnable task)
        {
            executor.execute(task);
        }

        boolean isCurrent()
        {
            return Thread.currentThread() == thread;
        }

        void assertOnQueue()
        {
            if (!isCurrent())
            {
                throw new IllegalStateException(Thread.currentThread().getName());
            }
        }
    }

    /** Posts tasks to the queue; holds the id of this run of the SDK. */
    static class Scheduler
    {
        private final Queue queue;
        private final String sessionId = UUID.randomUUID().toString();

        Scheduler(Queue queue)
        {
            this.queue = queue;
        }

        String sessionId()
        {
            return sessionId;
        }

        void post(QueueType type, Runnable task)
        {
            queue.execute(task);
        }
    }

    /** Whether the SDK runs (the crash/kill guard turns it off) and whether a failing new config rolls back. */
    static class Settings
    {
        private volatile boolean enabled = true;
        private final boolean rollbackEnabled;

        Settings(boolean rollbackEnabled)
        {
            this.rollbackEnabled = rollbackEnabled;
        }

        boolean isEnabled()
        {
            return enabled;
        }

        void setEnabled(boolean enabled)
        {
            this.enabled = enabled;
        }

        boolean isRollbackEnabled()
        {
            return rollbackEnabled;
        }
    }

    static class NetworkState
    {
        private final Context context;
        private final Connectivity connectivity;

        NetworkState(Context context)
        {
            this.context = context;
            this.connectivity = new Connectivity(context);
        }

        boolean isAvailable()
        {
            return !connectivity.isOffline();
        }

        /** Downloads (images) wait for a network that isn't metered. */
        boolean permitsDownload()
        {
            ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            return isAvailable() && !manager.isActiveNetworkMetered();
        }
    }
}
