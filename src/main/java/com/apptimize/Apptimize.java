package com.apptimize;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;

import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicReference;

/**
 * The SDK's public entry points. setup() starts the SDK on its own thread (TaskRunner); the other calls
 * run there too, in the order they are made, and reach the running ApptimizeCore.
 */
public class Apptimize
{
    public interface OnExperimentRunListener
    {
        void onExperimentRun(String testName, String variantName, boolean firstRun);
    }

    public interface OnExperimentsProcessedListener
    {
        void onExperimentsProcessed();
    }

    public static final String TAG = Apptimize.class.getSimpleName();

    /** Flow flag of the generated code (loops stop early, levels fall through while set); stays false. */
    static boolean verbose;

    /** The crash and kill guard: rejects (and logs) calls while the SDK is disabled. */
    static volatile ExperimentCache logHandler;

    /** Processed listeners added before or after setup; handed to ExperimentManager. */
    static final List<OnExperimentsProcessedListener> listeners = new CopyOnWriteArrayList<OnExperimentsProcessedListener>();

    /** The context object of the started SDK. */
    static volatile ProxyConfig sdk;

    /** Counted down when the first metadata has been processed. */
    static volatile CountDownLatch initLatch = new CountDownLatch(1);

    static final Schedulers executors = new Schedulers();

    private static final String[] strings = { "", "", "", "" };

    private static volatile ApptimizeCore core;
    private static volatile OnExperimentRunListener runListener;
    private static Context setupContext;
    private static String setupAppKey;
    private static ApptimizeOptions setupOptions;
    private static Properties setupProperties;

    /** The Application's one lifecycle tracker, made by setup; each started core registers its callbacks on it. */
    static volatile LifecycleTracker lifecycleTracker;

    /** The running core; null before setup has finished or after the SDK was shut down. */
    static ApptimizeCore getCore()
    {
        return core;
    }

    public static void setup(Context context, String appKey)
    {
        setup(context, appKey, new ApptimizeOptions(), new Properties());
    }

    public static void setup(Context context, String appKey, ApptimizeOptions options)
    {
        setup(context, appKey, options, new Properties());
    }

    /**
     * Checks the properties (an unknown key throws InvalidConfigException), then starts the SDK on its
     * thread. With an update-metadata timeout in the options, waits up to it for the first metadata.
     */
    public static void setup(Context context, String appKey, ApptimizeOptions options, Properties properties)
    {
        checkProperties(properties);
        synchronized (Apptimize.class)
        {
            if (setupContext != null)
            {
                Logger.warn(TAG, strings[0]);
                return;
            }
            Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
            lifecycleTracker = appContext instanceof Application ? new LifecycleTracker((Application) appContext) : null;
            setupContext = appContext;
            setupAppKey = appKey;
            setupOptions = options;
            setupProperties = properties;
            sdk = new ProxyConfig(appContext, properties);
        }
        new SetupAgainTask(false).run();
        if (options.getUpdateMetaDataTimeout() != null)
        {
            new MetaDataWaitTask(options, new Throwable(strings[1])).run();
        }
    }

    /** The property checks: they throw InvalidConfigException for an unknown key or value. */
    private static void checkProperties(Properties properties)
    {
        ApptimizeCore.validateProperties(properties);
        ApptimizeCore.getEnvironment(properties);
        ApptimizeCore.getMode(properties);
        ApptimizeCore.getRefreshInterval(properties);
        ApptimizeCore.getUploadInterval(properties);
    }

    /** Applies new properties to the started SDK (checked first; it is then set up again with them). */
    public static void setProperties(Context context, Properties properties)
    {
        new ConfigurationInitializer(properties, context).run();
    }

    static void applyProperties(Context context, Properties properties)
    {
        try
        {
            checkProperties(properties);
        }
        catch (InvalidConfigException e)
        {
            Logger.error(TAG, e.getMessage(), e);
            return;
        }
        synchronized (Apptimize.class)
        {
            if (setupContext == null)
            {
                return;
            }
            setupProperties = properties;
        }
        new SetupAgainTask(true).run();
    }

    /**
     * Builds the SDK from the setup arguments (on the SDK thread). With {@code again}, the running SDK
     * is shut down first and its custom and device attributes are carried over.
     */
    static void setupAgain(boolean again)
    {
        ApptimizeCore previous = core;
        if (previous != null && !again)
        {
            return;
        }
        Map<String, Object> oldCustom = new HashMap<String, Object>();
        Map<String, Object> oldDevice = new HashMap<String, Object>();
        if (previous != null)
        {
            oldCustom.putAll(previous.getScopedAttributes(AttributeType.CUSTOM));
            oldDevice.putAll(previous.getScopedAttributes(AttributeType.DEVICE));
            core = null;
            previous.getReporter().stop();
            previous.getExperimentStore().shutdown();
        }
        start(oldCustom, oldDevice);
    }

    private static void start(Map<String, Object> oldCustom, Map<String, Object> oldDevice)
    {
        final Context context;
        final String appKey;
        final ApptimizeOptions options;
        final Properties properties;
        synchronized (Apptimize.class)
        {
            context = setupContext;
            appKey = setupAppKey;
            options = setupOptions;
            properties = setupProperties;
        }
        final ProxyConfig proxyConfig = sdk;

        // The crash and kill guard decides whether the SDK runs at all.
        boolean debuggable = (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        ExperimentCache guard = new ExperimentCache(context, proxyConfig, true, debuggable);
        logHandler = guard;
        if (!guard.isActive())
        {
            proxyConfig.getConfig().setEnabled(false);
            Logger.warn(TAG, strings[2]);
            return;
        }
        proxyConfig.getConfig().setEnabled(true);
        // Marks the start as in progress: a start that doesn't finish keeps the SDK off the next time.
        guard.writeFile(strings[3]);

        ConfigData configData = AppUtils.createConfig(context);
        if (configData.getApiKey() == null || configData.getApiKey().length() == 0)
        {
            configData.setApiKey(appKey);
        }
        String installId = AppUtils.getStoredString(context, proxyConfig);
        String userId = AppUtils.getUserId(context);
        ApiClient apiClient = new ApiClient(new ConfigReader(), new Random(), new AppInfo(context), configData.getApiKey(),
                proxyConfig, new Connectivity(context));

        // The dashboard connection is open to apps signed as expected (or debuggable) or whose key the server knows.
        boolean dashboardAllowed = AppUtils.isSignatureValid(context, proxyConfig)
                || verifyKey(context, installId, configData, apiClient, proxyConfig);

        Long uploadInterval = ApptimizeCore.getUploadInterval(properties);
        Long refreshInterval = ApptimizeCore.getRefreshInterval(properties);
        Dispatcher dispatcher = new Dispatcher(apiClient, proxyConfig,
                uploadInterval != null ? uploadInterval : (refreshInterval != null ? refreshInterval : 3000L));
        ImageCache imageCache = new ImageCache(context, new RetryState(), Executors.newSingleThreadExecutor(),
                new IoHandler(new File(context.getCacheDir(), ImageCache.TAG)), proxyConfig);

        List<OnExperimentsProcessedListener> processed = new ArrayList<OnExperimentsProcessedListener>(listeners);
        final Map<String, Object> appInfo = deviceInfo(context);
        SyncManager syncManager = new SyncManager(context);
        ExperimentManager experimentManager = new ExperimentManager(
                new StateStore(new PersistentStore(context, StateStore.class.getSimpleName()), proxyConfig, false),
                syncManager,
                new ProfileSource()
                {
                    @Override
                    public List<Map<String, Object>> profiles()
                    {
                        return Collections.singletonList(appInfo);
                    }
                },
                new MetricsStore(),
                new AttributeStore(),
                new FlagStore(),
                new GroupStore(new PersistentStore(context, GroupStore.class.getSimpleName())),
                new AssignmentStore(new PersistentStore(context, AssignmentStore.class.getSimpleName())),
                runListener,
                processed,
                new TargetSource()
                {
                    @Override
                    public boolean hasAttribute(String name)
                    {
                        return appInfo.containsKey(name);
                    }

                    @Override
                    public Object getAttribute(String name)
                    {
                        return appInfo.get(name);
                    }

                    @Override
                    public Map<String, Object> values()
                    {
                        return appInfo;
                    }
                },
                AppUtils.getAppVersion(context),
                installId,
                userId,
                oldCustom,
                oldDevice,
                new PersistentStore(context, ConfigSnapshot.class.getSimpleName()),
                new PersistentStore(context, StoredState.class.getSimpleName()),
                imageCache,
                dispatcher,
                context,
                proxyConfig,
                new GroupsTracker(),
                ApptimizeCore.isPersistent(properties),
                Boolean.TRUE.equals(ApptimizeCore.getDebugMode(properties)));

        String endpoint = ApptimizeCore.getEnvironment(properties);
        final EventReporter reporter = new EventReporter(configData.getApiKey(), userId, AppUtils.getDeviceName(options, installId),
                endpoint != null ? endpoint : "", new TransportOptions(0), experimentManager, PreferencesOwner.getInstance(),
                proxyConfig, !dashboardAllowed);
        reporter.attachSource(syncManager.eventListener);

        LifecycleTracker tracker = lifecycleTracker;
        ForegroundListener foreground = new ForegroundListener(reporter);
        if (tracker != null)
        {
            // The new core's callbacks replace the old core's.
            tracker.clear();
            tracker.addListener(foreground);
            experimentManager.attachObserver(tracker);
        }

        // Binds the cross-process sink (EventForwarder, or the service connector when the app has several processes);
        // with several processes the dashboard connection waits for this process's lease.
        if (proxyConfig.getServiceState().isDeduplicating())
        {
            reporter.setActive(false);
        }

        ApptimizeCore newCore = new ApptimizeCore(experimentManager, reporter, proxyConfig, context, appKey,
                initializer(new Initializer.Component()
                {
                    @Override
                    public void initialize()
                    {
                        FileLogger.initialize(proxyConfig, context);
                        FileLogger.enable();
                    }
                }),
                initializer(new Initializer.Component()
                {
                    @Override
                    public void initialize()
                    {
                        reporter.sendIfEnabled();
                    }
                }),
                options, properties);

        // The screen follower for the visual variants and the dashboard's listeners
        FragmentTracker fragmentTracker = new FragmentTracker(new NodeFactory(new NodeProperties(context.getResources(),
                imageCache.createRequest()), new RetryState(), new EventTracker(newCore)), false);
        DashboardListener dashboardListener = new DashboardListener(reporter, experimentManager, fragmentTracker);
        reporter.setListener(dashboardListener);
        fragmentTracker.setListener(dashboardListener);
        imageCache.setListener(dashboardListener);
        if (tracker != null)
        {
            tracker.register(fragmentTracker);
        }
        FragmentTracker.running = fragmentTracker;
        // Screens started before this core (shown while it started, or set up again while one is shown): it counts
        // them, asks for the lease and follows the one resumed
        if (tracker != null && tracker.started > 0)
        {
            ExperimentManager.adjustPending(experimentManager, Integer.valueOf(tracker.started));
            foreground.onForeground();
            final Activity shown = tracker.resumed;
            if (shown != null)
            {
                fragmentTracker.factory.getRetryState().submit(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        if (tracker.resumed == shown)
                        {
                            fragmentTracker.onActivityResumed(shown);
                        }
                    }
                });
            }
        }

        newCore.initialize();
        core = newCore;
        guard.deleteFile();
        guard.flushPending(proxyConfig);
        dispatcher.sync();
    }

    /** The app-key check; it fails (false) when it can't be completed. */
    private static boolean verifyKey(Context context, String installId, ConfigData configData, ApiClient apiClient,
                                     ProxyConfig proxyConfig)
    {
        try
        {
            return AppUtils.verifyKeyWithServer(context, installId, configData, apiClient, proxyConfig);
        }
        catch (RuntimeException e)
        {
            Logger.error(TAG, String.valueOf(e.getMessage()), e);
            return false;
        }
    }

    private static Initializer initializer(final Initializer.Component component)
    {
        return new Initializer()
        {
            @Override
            public Component getComponent()
            {
                return component;
            }
        };
    }

    private static Map<String, Object> deviceInfo(Context context)
    {
        Map<String, Object> values = new HashMap<String, Object>();
        JSONObject json = AppUtils.buildDeviceInfo(context, false);
        if (json != null)
        {
            for (Iterator<String> keys = json.keys(); keys.hasNext(); )
            {
                String key = keys.next();
                values.put(key, json.opt(key));
            }
        }
        return Collections.unmodifiableMap(values);
    }

    /** A user-visible message from the SDK. */
    static void userMessage(String message)
    {
        Logger.userMessage(TAG, message);
    }

    /** Shuts the running SDK down (the server's kill list names this build) and tells the app's other processes. */
    static void shutDown()
    {
        ProxyConfig proxyConfig = sdk;
        if (proxyConfig != null)
        {
            proxyConfig.getConfig().setEnabled(false);
        }
        ApptimizeCore running = core;
        core = null;
        if (running != null)
        {
            running.getReporter().stop();
            running.getExperimentStore().shutdown();
            running.getRuntimeState().getSink().stop();
            LifecycleTracker tracker = lifecycleTracker;
            if (tracker != null)
            {
                tracker.clear();
            }
            FragmentTracker.running = null;
        }
    }

    /** Runs the task on the SDK thread after the calls made before it, and returns the core it saw. */
    private static ApptimizeCore coreAfterPending()
    {
        final AtomicReference<ApptimizeCore> ref = new AtomicReference<ApptimizeCore>(null);
        TaskRunner.runAndWait(new Runnable()
        {
            @Override
            public void run()
            {
                ref.set(core);
            }
        });
        return ref.get();
    }

    /** A call on the running core. */
    private interface CoreCall
    {
        void run(ApptimizeCore running);
    }

    /** Runs the call on the SDK thread, after the calls made before it, if the core is up by then. */
    private static void onCore(final CoreCall call)
    {
        TaskRunner.execute(new Runnable()
        {
            @Override
            public void run()
            {
                ApptimizeCore running = core;
                if (running != null)
                {
                    call.run(running);
                }
            }
        });
    }

    /** Runs the variant of the code-block test that this user is in (else its baseline) on the caller's thread. */
    public static void runTest(String testName, ApptimizeTest test)
    {
        runTest(testName, test, null);
    }

    /** As runTest above, but runs the test's method of the given name (a null name: as runTest above). */
    public static void runTest(String testName, ApptimizeTest test, String methodName)
    {
        ApptimizeCore running = coreAfterPending();
        if (running == null)
        {
            test.baseline();
            return;
        }
        RuntimeException thrown = methodName == null ? running.runTest(testName, test)
                : running.runNamedTest(test, testName, methodName);
        if (thrown != null)
        {
            throw thrown;
        }
    }

    static <T> T getVariableValue(ApptimizeVar<T> var)
    {
        ApptimizeCore running = coreAfterPending();
        if (running == null)
        {
            return var.defaultValue;
        }
        return running.getVariable(var);
    }

    public static void track(final String eventName)
    {
        onCore(new CoreCall()
        {
            @Override
            public void run(ApptimizeCore running)
            {
                running.trackEvent(eventName);
            }
        });
    }

    public static void track(String eventName, double value)
    {
        new MetricRunnable(eventName, value).run();
    }

    public static void track(final String eventName, final Map<String, Object> properties)
    {
        onCore(new CoreCall()
        {
            @Override
            public void run(ApptimizeCore running)
            {
                running.trackEventWithProperties(eventName, EventType.CUSTOM, properties);
            }
        });
    }

    public static void setNumericAttribute(final String name, final double value)
    {
        onCore(new CoreCall()
        {
            @Override
            public void run(ApptimizeCore running)
            {
                running.setNumericAttribute(name, value);
            }
        });
    }

    /** Sets a custom attribute (a null name is refused with a warning). */
    public static void setAttribute(String name, Object value)
    {
        new AttributeUpdateTask(name, value).run();
    }

    public static void putScopedAttribute(final AttributeType scope, final String name, final Object value)
    {
        onCore(new CoreCall()
        {
            @Override
            public void run(ApptimizeCore running)
            {
                running.putScopedAttribute(scope, name, value);
            }
        });
    }

    public static void putScopedAttributes(final AttributeType scope, final Map<String, Object> attributes)
    {
        onCore(new CoreCall()
        {
            @Override
            public void run(ApptimizeCore running)
            {
                running.putScopedAttributes(scope, attributes);
            }
        });
    }

    public static void clearScopedAttribute(final AttributeType scope)
    {
        onCore(new CoreCall()
        {
            @Override
            public void run(ApptimizeCore running)
            {
                running.clearScopedAttribute(scope);
            }
        });
    }

    public static Map<String, Object> getScopedAttributes(AttributeType scope)
    {
        ApptimizeCore running = coreAfterPending();
        return running == null ? null : running.getScopedAttributes(scope);
    }

    /** The custom attribute stored under the SDK's default key. */
    public static String getDefaultAttributeValue()
    {
        return new StringFetcher().get();
    }

    public static void setCustomerUserId(String customerUserId)
    {
        new CustomerUserIdTask(customerUserId).run();
    }

    public static String getCustomerUserId()
    {
        return new ValueRequest().get();
    }

    public static String getInstallId()
    {
        ApptimizeCore running = coreAfterPending();
        return running == null ? null : running.getInstallId();
    }

    public static Map<String, ApptimizeTestInfo> getTestInfo()
    {
        return new TestInfoFetcher(setupOptions).get();
    }

    /** Test id to {test id, variant name, variant id, test name} of the tests this user is assigned to. */
    public static Map<Long, Map<String, Object>> getTimedEvents()
    {
        ApptimizeCore running = coreAfterPending();
        return running == null ? null : running.getTimedEvents();
    }

    public static void setOnExperimentRunListener(final OnExperimentRunListener listener)
    {
        runListener = listener;
        onCore(new CoreCall()
        {
            @Override
            public void run(ApptimizeCore running)
            {
                running.addRunListener(listener);
            }
        });
    }

    public static void addOnExperimentsProcessedListener(final OnExperimentsProcessedListener listener)
    {
        listeners.add(listener);
        onCore(new CoreCall()
        {
            @Override
            public void run(ApptimizeCore running)
            {
                running.addProcessedListener(listener);
            }
        });
    }

    public static void removeOnExperimentsProcessedListener(OnExperimentsProcessedListener listener)
    {
        TaskRunner.execute(new LogVerboseTask(new ParamFieldOwner(listener)));
    }
}
