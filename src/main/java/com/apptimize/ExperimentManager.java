/*
 * ExperimentManager ties the experiment stores together: attributes, metrics, flags, groups,
 * assignments and the persisted state store all meet here. The constructor builds a ConfigManager
 * over those stores and starts a first reload. Each reload reports back through callback objects
 * (ReloadCallback, AttributesUpdateTask, UpdateCallback), which reach the private applyState and
 * applyUpdate through the static accessors at the end of the class. Event, metric and
 * participation calls record into MetricsStore and SyncManager and then ask the Dispatcher to
 * schedule a send. Most work runs under the instance monitor. The volatile stopped flag makes the
 * public entry points return early after shutdown.
 */
package com.apptimize;

import android.content.Context;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * queueStoreExperiments is the Publisher method. The dispatcher gets this instance through
 * dispatcher.attach in the constructor.
 */
public class ExperimentManager implements Publisher {

    /**
     * Copied from the constructor argument and never changed afterwards.
     */
    final boolean persistent;
    private final StateSource stateSource;
    private final TargetSource attributeSource;
    /**
     * Supplies the state source, the callback thread used by adjustPending, and is handed on to
     * ConfigManager.
     */
    private ProxyConfig proxyConfig;
    private final MetricsStore metrics;
    private final FlagStore flags;
    private final GroupStore groups;
    private final String appId;
    private String userId;
    private Apptimize.OnExperimentRunListener runListener;
    private final AttributeStore attributes;
    private final TaskExecutor executor;
    /**
     * Its current() value goes into every TargetContext built by buildContext.
     */
    private GroupsTracker groupsTracker;
    private final StateStore stateStore;
    private final ProfileSource profileSource;
    private final AssignmentStore assignments;
    private final ConfigManager configManager;
    private final boolean debugMode;
    /**
     * Running sum of the diffs passed to adjustPending. Reaching zero triggers
     * configManager.processPending. For example, diffs +1, +1, -1 and -1 leave it at 1, 2, 1 and
     * then 0, and only the last call processes.
     */
    private int pendingCount = 0;
    /**
     * Volatile so the unsynchronized early checks in methods such as addOverride and
     * logEventWithProperties see shutdown() without taking the lock. It is only ever set to true.
     */
    volatile boolean stopped = false;
    /**
     * CopyOnWriteArrayList, so iteration works on a snapshot and listeners added meanwhile cause
     * no ConcurrentModificationException.
     */
    List<Listener> experimentListeners = new CopyOnWriteArrayList<>();
    private final Context context;
    /**
     * Starts empty and is filled from the constructor's list. add and remove on it need no lock
     * because of the copy-on-write list.
     */
    List<Apptimize.OnExperimentsProcessedListener> processedListeners = new CopyOnWriteArrayList<>();
    /**
     * Iterated by notifyAccessed and notifyEvent, sometimes while the instance lock is not held,
     * which the copy-on-write list tolerates.
     */
    private List<TrackingListener> eventListeners = new CopyOnWriteArrayList<>();
    /**
     * Override ids loaded from the stored state at construction, or an empty set. They are passed
     * to ConfigManager on every refresh and override call and written back by pushState.
     */
    private final Set<Long> overrides;
    /**
     * Ids whose participation has been reported since the last applyUpdate, which clears the set.
     * markRun and activateExperiment use add()'s return value so each experiment is reported once
     * per update.
     */
    private final Set<Long> reportedIds = new HashSet<>();
    /**
     * Stays null when the proxy cannot be built, and adjustPending then updates the count on
     * whatever thread calls it.
     */
    private MethodProxy methodProxy;
    /**
     * Set together with tagsMethod by initReflection. sendToBridge does nothing unless both are
     * non-null.
     */
    private Method eventMethod = null;
    private Method tagsMethod = null;
    final Dispatcher dispatcher;
    final SyncManager eventLogger;
    /**
     * Assigned as the last step of the static initializer, after strings.
     */
    static final String TAG;
    /**
     * Sixty-four entries filled by the static initializer. Log messages and map keys index into it
     * by constant position.
     */
    private static final String[] strings;

    // Decodes the string table.
    static {
        // Holds sixty-four slots, one per branch of the switch below: the default branch fills
        // slot 0, and case k fills slot k+1, up to case 62, which fills slot 63.
        String[] decoded = new String[64];
        String[] target = decoded;
        int idx = 0;
        String chunk = "";
        // Starting at -1 sends the first finished string to the default branch. Each branch then
        // sets idx and key for the next pass, so the slots are filled in order 0 to 63.
        int key = -1;
        decode:
        while (true) {
            // Captures the key for this pass, because the switch below reassigns key before the
            // next pass begins.
            int current = key;
            char[] chars = chunk.toCharArray();
            int len = chars.length;
            int i = 0;
            int end = len;
            char[] buffer = chars;
            boolean checkEnd;
            // Either value reaches the masking loop. A true flag only makes the outer loop check
            // for completion first, then clear the flag and loop again.
            if (len <= 1) {
                checkEnd = false;
            } else {
                checkEnd = true;
            }
            while (true) {
                // Masks one character at position i per entry, until i reaches the array length.
                if (!checkEnd && end > i) {
                    char[] work = buffer;
                    int pos = i;
                    while (true) {
                        char ch = work[pos];
                        int mask;
                        // The XOR mask cycles with the character's position modulo 5. For example,
                        // position 7 gives 7 % 5 = 2, which selects 47, and position 10 gives 0,
                        // which selects 100.
                        switch (i % 5) {
                            case 0:
                                mask = 100;
                                break;
                            case 1:
                                mask = 30;
                                break;
                            case 2:
                                mask = 47;
                                break;
                            case 3:
                                mask = 40;
                                break;
                            default:
                                mask = 78;
                                break;
                        }
                        // Rewrites the character in place, so buffer holds the finished text once
                        // every position has been visited.
                        work[pos] = (char) (ch ^ mask);
                        i++;
                        // end is the array length and is nonzero here, so this breaks after a
                        // single character and hands control back to the outer loop.
                        if (end != 0) {
                            break;
                        }
                        work = buffer;
                        pos = end;
                    }
                    // Makes the next outer iteration test whether every position has now been
                    // masked.
                    checkEnd = true;
                    continue;
                }
                // All characters are done, so the array becomes an interned string and is stored
                // by the branch chosen from current.
                if (end <= i) {
                    String result = new String(buffer).intern();
                    switch (current) {
                        case 0:
                            target[idx] = result;
                            target = decoded;
                            idx = 2;
                            chunk = "";
                            key = 1;
                            continue decode;
                        case 1:
                            target[idx] = result;
                            target = decoded;
                            idx = 3;
                            chunk = "";
                            key = 2;
                            continue decode;
                        case 2:
                            target[idx] = result;
                            target = decoded;
                            idx = 4;
                            chunk = "";
                            key = 3;
                            continue decode;
                        case 3:
                            target[idx] = result;
                            target = decoded;
                            idx = 5;
                            chunk = "";
                            key = 4;
                            continue decode;
                        case 4:
                            target[idx] = result;
                            target = decoded;
                            idx = 6;
                            chunk = "";
                            key = 5;
                            continue decode;
                        case 5:
                            target[idx] = result;
                            target = decoded;
                            idx = 7;
                            chunk = "";
                            key = 6;
                            continue decode;
                        case 6:
                            target[idx] = result;
                            target = decoded;
                            idx = 8;
                            chunk = "";
                            key = 7;
                            continue decode;
                        case 7:
                            target[idx] = result;
                            target = decoded;
                            idx = 9;
                            chunk = "";
                            key = 8;
                            continue decode;
                        case 8:
                            target[idx] = result;
                            target = decoded;
                            idx = 10;
                            chunk = "";
                            key = 9;
                            continue decode;
                        case 9:
                            target[idx] = result;
                            target = decoded;
                            idx = 11;
                            chunk = "";
                            key = 10;
                            continue decode;
                        case 10:
                            target[idx] = result;
                            target = decoded;
                            idx = 12;
                            chunk = "";
                            key = 11;
                            continue decode;
                        case 11:
                            target[idx] = result;
                            target = decoded;
                            idx = 13;
                            chunk = "";
                            key = 12;
                            continue decode;
                        case 12:
                            target[idx] = result;
                            target = decoded;
                            idx = 14;
                            chunk = "";
                            key = 13;
                            continue decode;
                        case 13:
                            target[idx] = result;
                            target = decoded;
                            idx = 15;
                            chunk = "";
                            key = 14;
                            continue decode;
                        case 14:
                            target[idx] = result;
                            target = decoded;
                            idx = 16;
                            chunk = "";
                            key = 15;
                            continue decode;
                        case 15:
                            target[idx] = result;
                            target = decoded;
                            idx = 17;
                            chunk = "";
                            key = 16;
                            continue decode;
                        case 16:
                            target[idx] = result;
                            target = decoded;
                            idx = 18;
                            chunk = "";
                            key = 17;
                            continue decode;
                        case 17:
                            target[idx] = result;
                            target = decoded;
                            idx = 19;
                            chunk = "";
                            key = 18;
                            continue decode;
                        case 18:
                            target[idx] = result;
                            target = decoded;
                            idx = 20;
                            chunk = "";
                            key = 19;
                            continue decode;
                        case 19:
                            target[idx] = result;
                            target = decoded;
                            idx = 21;
                            chunk = "";
                            key = 20;
                            continue decode;
                        case 20:
                            target[idx] = result;
                            target = decoded;
                            idx = 22;
                            chunk = "";
                            key = 21;
                            continue decode;
                        case 21:
                            target[idx] = result;
                            target = decoded;
                            idx = 23;
                            chunk = "";
                            key = 22;
                            continue decode;
                        case 22:
                            target[idx] = result;
                            target = decoded;
                            idx = 24;
                            chunk = "";
                            key = 23;
                            continue decode;
                        case 23:
                            target[idx] = result;
                            target = decoded;
                            idx = 25;
                            chunk = "";
                            key = 24;
                            continue decode;
                        case 24:
                            target[idx] = result;
                            target = decoded;
                            idx = 26;
                            chunk = "";
                            key = 25;
                            continue decode;
                        case 25:
                            target[idx] = result;
                            target = decoded;
                            idx = 27;
                            chunk = "";
                            key = 26;
                            continue decode;
                        case 26:
                            target[idx] = result;
                            target = decoded;
                            idx = 28;
                            chunk = "";
                            key = 27;
                            continue decode;
                        case 27:
                            target[idx] = result;
                            target = decoded;
                            idx = 29;
                            chunk = "";
                            key = 28;
                            continue decode;
                        case 28:
                            target[idx] = result;
                            target = decoded;
                            idx = 30;
                            chunk = "";
                            key = 29;
                            continue decode;
                        case 29:
                            target[idx] = result;
                            target = decoded;
                            idx = 31;
                            chunk = "";
                            key = 30;
                            continue decode;
                        case 30:
                            target[idx] = result;
                            target = decoded;
                            idx = 32;
                            chunk = "";
                            key = 31;
                            continue decode;
                        case 31:
                            target[idx] = result;
                            target = decoded;
                            idx = 33;
                            chunk = "";
                            key = 32;
                            continue decode;
                        case 32:
                            target[idx] = result;
                            target = decoded;
                            idx = 34;
                            chunk = "";
                            key = 33;
                            continue decode;
                        case 33:
                            target[idx] = result;
                            target = decoded;
                            idx = 35;
                            chunk = "";
                            key = 34;
                            continue decode;
                        case 34:
                            target[idx] = result;
                            target = decoded;
                            idx = 36;
                            chunk = "";
                            key = 35;
                            continue decode;
                        case 35:
                            target[idx] = result;
                            target = decoded;
                            idx = 37;
                            chunk = "";
                            key = 36;
                            continue decode;
                        case 36:
                            target[idx] = result;
                            target = decoded;
                            idx = 38;
                            chunk = "";
                            key = 37;
                            continue decode;
                        case 37:
                            target[idx] = result;
                            target = decoded;
                            idx = 39;
                            chunk = "";
                            key = 38;
                            continue decode;
                        case 38:
                            target[idx] = result;
                            target = decoded;
                            idx = 40;
                            chunk = "";
                            key = 39;
                            continue decode;
                        case 39:
                            target[idx] = result;
                            target = decoded;
                            idx = 41;
                            chunk = "";
                            key = 40;
                            continue decode;
                        case 40:
                            target[idx] = result;
                            target = decoded;
                            idx = 42;
                            chunk = "";
                            key = 41;
                            continue decode;
                        case 41:
                            target[idx] = result;
                            target = decoded;
                            idx = 43;
                            chunk = "";
                            key = 42;
                            continue decode;
                        case 42:
                            target[idx] = result;
                            target = decoded;
                            idx = 44;
                            chunk = "";
                            key = 43;
                            continue decode;
                        case 43:
                            target[idx] = result;
                            target = decoded;
                            idx = 45;
                            chunk = "";
                            key = 44;
                            continue decode;
                        case 44:
                            target[idx] = result;
                            target = decoded;
                            idx = 46;
                            chunk = "";
                            key = 45;
                            continue decode;
                        case 45:
                            target[idx] = result;
                            target = decoded;
                            idx = 47;
                            chunk = "";
                            key = 46;
                            continue decode;
                        case 46:
                            target[idx] = result;
                            target = decoded;
                            idx = 48;
                            chunk = "";
                            key = 47;
                            continue decode;
                        case 47:
                            target[idx] = result;
                            target = decoded;
                            idx = 49;
                            chunk = "";
                            key = 48;
                            continue decode;
                        case 48:
                            target[idx] = result;
                            target = decoded;
                            idx = 50;
                            chunk = "";
                            key = 49;
                            continue decode;
                        case 49:
                            target[idx] = result;
                            target = decoded;
                            idx = 51;
                            chunk = "";
                            key = 50;
                            continue decode;
                        case 50:
                            target[idx] = result;
                            target = decoded;
                            idx = 52;
                            chunk = "";
                            key = 51;
                            continue decode;
                        case 51:
                            target[idx] = result;
                            target = decoded;
                            idx = 53;
                            chunk = "";
                            key = 52;
                            continue decode;
                        case 52:
                            target[idx] = result;
                            target = decoded;
                            idx = 54;
                            chunk = "";
                            key = 53;
                            continue decode;
                        case 53:
                            target[idx] = result;
                            target = decoded;
                            idx = 55;
                            chunk = "";
                            key = 54;
                            continue decode;
                        case 54:
                            target[idx] = result;
                            target = decoded;
                            idx = 56;
                            chunk = "";
                            key = 55;
                            continue decode;
                        case 55:
                            target[idx] = result;
                            target = decoded;
                            idx = 57;
                            chunk = "";
                            key = 56;
                            continue decode;
                        case 56:
                            target[idx] = result;
                            target = decoded;
                            idx = 58;
                            chunk = "";
                            key = 57;
                            continue decode;
                        case 57:
                            target[idx] = result;
                            target = decoded;
                            idx = 59;
                            chunk = "";
                            key = 58;
                            continue decode;
                        case 58:
                            target[idx] = result;
                            target = decoded;
                            idx = 60;
                            chunk = "";
                            key = 59;
                            continue decode;
                        case 59:
                            target[idx] = result;
                            target = decoded;
                            idx = 61;
                            chunk = "";
                            key = 60;
                            continue decode;
                        case 60:
                            target[idx] = result;
                            target = decoded;
                            idx = 62;
                            chunk = "";
                            key = 61;
                            continue decode;
                        case 61:
                            target[idx] = result;
                            target = decoded;
                            idx = 63;
                            chunk = "";
                            key = 62;
                            continue decode;
                        case 62:
                            target[idx] = result;
                            // Case 62 fills the final slot, then publishes the array and TAG, the
                            // only assignments of these two static finals, and leaves the outer
                            // loop.
                            strings = decoded;
                            TAG = ExperimentManager.class.getSimpleName();
                            break decode;
                        // Reached only on the first pass, because key starts at -1 and no branch
                        // sets it back to a negative value.
                        default:
                            target[idx] = result;
                            target = decoded;
                            idx = 1;
                            chunk = "";
                            key = 0;
                            continue decode;
                    }
                }
                // Characters remain, so the flag is cleared to run another masking step.
                checkEnd = false;
            }
        }
    }

    /**
     * The steps run in a fixed order. Every field that ConfigManager and the callbacks read is
     * assigned first, reflection and the method proxy are set up next, and the ConfigManager is
     * built and wired before the stored overrides are loaded. reloadExperiments runs last because
     * it reads both configManager and overrides.
     */
    public ExperimentManager(StateStore store, SyncManager eventLogger, ProfileSource profileSource, MetricsStore metrics, AttributeStore attributes, FlagStore flags, GroupStore groups, AssignmentStore assignments, Apptimize.OnExperimentRunListener onExperimentRunListener, List<Apptimize.OnExperimentsProcessedListener> processedListeners, TargetSource config_tracker, String app_version, String app_id, String user_id, Map<String, Object> oldDefaults, Map<String, Object> oldDeviceAttributes, PersistentStore defaultsStore, PersistentStore exper_store, ImageCache imageCache, Dispatcher dispatcher, Context context, ProxyConfig proxyConfig, GroupsTracker groups_tracker, boolean apptimize_sdk_persistent, boolean debugMode) {
        boolean stopEarly = JsonFields.shortCircuit;
        this.stateSource = proxyConfig.stateSource();
        this.stateStore = store;
        this.eventLogger = eventLogger;
        this.profileSource = profileSource;
        this.metrics = metrics;
        this.attributes = attributes;
        this.flags = flags;
        this.groups = groups;
        this.assignments = assignments;
        this.attributeSource = config_tracker;
        this.appId = app_id;
        this.userId = user_id;
        this.dispatcher = dispatcher;
        this.context = context;
        this.proxyConfig = proxyConfig;
        this.runListener = onExperimentRunListener;
        if (processedListeners != null) {
            // Copied into this object's own list, so later add and remove calls do not touch the
            // caller's list. A null argument leaves the list empty.
            this.processedListeners.addAll(processedListeners);
        }
        this.persistent = apptimize_sdk_persistent;
        this.groupsTracker = groups_tracker;
        this.debugMode = debugMode;
        // Run-listener tasks and asynchronous variant overrides are posted here, so they run on
        // the Threads.callbacks executor rather than on the caller's thread.
        this.executor = new TaskExecutor(Threads.callbacks);
        initReflection();
        try {
            // Builds a proxy that forwards the named call onto the proxy config's callback thread.
            // On NoSuchMethodException the error is logged and methodProxy stays null.
            this.methodProxy = new MethodProxyBuilder(this).method(strings[35], ExperimentManager.class.getDeclaredMethod("", Integer.class)).build(proxyConfig.callbackThread());
        } catch (NoSuchMethodException e) {
            Logger.errorWithCause(TAG, strings[34], e);
        }
        // Group changes are reported back to this manager through GroupChangeListener.
        this.groups.addListener(new GroupChangeListener(this));
        // The three evaluators are added in this order and passed to ConfigManager together with
        // the stores and the group sampler.
        List evaluators = new ArrayList<>();
        evaluators.add(new RunnableDispatcher(groups_tracker));
        evaluators.add(this.groups.evaluator());
        evaluators.add(imageCache);
        ConfigManager configManager = new ConfigManager(this.stateStore, defaultsStore, exper_store, evaluators, this, this.groupsTracker, this.flags, this.appId, this.userId, app_version, proxyConfig, this.groups.sampler());
        this.configManager = configManager;
        // Attached only after configManager is assigned, so the dispatcher can reach a fully wired
        // manager.
        dispatcher.attach(this);
        configManager.addListener(new ConfigListener(this));
        // No stored state, for example on the first run, means starting with an empty override
        // set.
        StoredState storedState = this.stateStore.load();
        Set<Long> loadedOverrides;
        if (storedState != null) {
            loadedOverrides = storedState.overrideIds();
            Logger.debug(TAG, strings[33] + loadedOverrides.toString());
            if (stopEarly) {
                Logger.counter++;
                loadedOverrides = new HashSet<>();
            }
        } else {
            loadedOverrides = new HashSet<>();
        }
        // Must be assigned before the reload below, which passes this.overrides on to
        // ConfigManager.
        this.overrides = loadedOverrides;
        // The initial reload seeds the CUSTOM and DEVICE attributes from the maps passed to the
        // constructor.
        reloadExperiments(oldDefaults, oldDeviceAttributes);
    }

    /**
     * Uses ReloadCallback as the completion action. notifyUpdated supplies its own callback
     * through reloadExperimentsThen instead.
     */
    private synchronized void reloadExperiments(Map<String, Object> defaults_cache, Map<String, Object> device_cache) {
        reloadExperimentsThen(defaults_cache, device_cache, new ReloadCallback(this));
    }

    private synchronized void reloadExperimentsThen(Map<String, Object> defaults_cache, Map<String, Object> device_cache, Runnable callback) {
        boolean new_attributes;
        // The non-short-circuit | makes both set calls run even when the first reports a change.
        // The flag is true if either type changed.
        new_attributes = this.attributes.set(AttributeType.CUSTOM, defaults_cache) | this.attributes.set(AttributeType.DEVICE, device_cache);
        // The request is read before the refresh starts, so AttributesUpdateTask carries the
        // request data from before the reload.
        RequestData request = this.metrics.currentRequest();
        // buildContext captures the current attributes, flags, profiles, groups and state etag for
        // the configuration evaluation.
        this.configManager.refresh(request, this.overrides, buildContext(), new AttributesUpdateTask(this, new_attributes, request, callback));
    }

    /**
     * Receives the attribute-change flag and the pre-reload request data through the static
     * applyState accessor.
     */
    private synchronized void applyState(boolean attributesChanged, RequestData previous_request_data) {
        boolean stopEarly = JsonFields.shortCircuit;
        Logger.info(TAG, strings[19]);
        // The snapshot is null until a configuration has been loaded. In that case the assignment
        // store is left unchanged.
        ConfigSnapshot cached_snapshot = getSnapshot();
        if (cached_snapshot != null) {
            this.assignments.update(cached_snapshot);
        }
        // Test infos are logged for the enrolled experiments only when the reload changed the
        // custom or device attributes.
        if (attributesChanged) {
            List<TestInfo> test_infos = new LinkedList<>();
            Iterator<Long> it = getEnrolledIds().iterator();
            while (it.hasNext()) {
                Long experiment_id = it.next();
                test_infos.add(buildTestInfo(experiment_id.longValue()));
                if (stopEarly) {
                    break;
                }
            }
            this.eventLogger.logTestInfos(getEnrolledIds(), test_infos);
        }
        // A sync is requested when the earlier request's etag is newer than the last one the
        // metrics store saw, or when events are waiting. For example, etag 5 against a last etag
        // of 3 syncs, while 3 against 3 syncs only if events are pending.
        if (previous_request_data.etag() > this.metrics.lastEtag() || this.eventLogger.hasPendingEvents()) {
            this.dispatcher.sync();
        }
    }

    /**
     * Forwards the override with the current request, the override set and a freshly built
     * context. It does nothing after shutdown.
     */
    synchronized void overrideVariant(ExperimentConfig config, String experimentID, String variantID, boolean exposure) {
        if (this.stopped) {
            return;
        }
        this.configManager.overrideVariant(config, experimentID, variantID, exposure, this.metrics.currentRequest(), this.overrides, buildContext());
    }

    /**
     * Not synchronized. It only posts a VariantOverrideTask with the same arguments to the
     * callback executor, so the caller does not wait for the lock.
     */
    void overrideVariantAsync(ExperimentConfig config, String experimentID, String variantID, boolean exposure) {
        this.executor.post(new VariantOverrideTask(this, config, experimentID, variantID, exposure));
    }

    /**
     * Same forwarding pattern as overrideVariant, minus the exposure flag.
     */
    public synchronized void selectVariant(ExperimentConfig config, String experimentID, String variantID) {
        if (this.stopped) {
            return;
        }
        this.configManager.selectVariant(config, experimentID, variantID, this.metrics.currentRequest(), this.overrides, buildContext());
    }

    public synchronized void applyConfig(ExperimentConfig config) {
        if (this.stopped) {
            return;
        }
        this.configManager.applyConfig(config);
    }

    /**
     * Asks ConfigManager to flush whatever it has queued. It does nothing after shutdown.
     */
    public synchronized void flushPending() {
        if (this.stopped) {
            return;
        }
        this.configManager.flush();
    }

    @Override
    public synchronized void queueStoreExperiments(ExperimentConfig config, String teamId, String userId, boolean isRefresh) {
        if (this.stopped) {
            return;
        }
        // ConfigManager decides between queueing and sending from isRefresh and its own state. The
        // current request, the overrides and a new context go with it.
        this.configManager.queueOrSend(config, teamId, userId, isRefresh, this.metrics.currentRequest(), this.overrides, buildContext());
    }

    synchronized void receiveConfig(ExperimentConfig config, String teamId, String userId) {
        if (this.stopped) {
            return;
        }
        // Unlike queueStoreExperiments, this always goes through ConfigManager.queueEvent.
        this.configManager.queueEvent(config, teamId, userId, this.metrics.currentRequest(), this.overrides, buildContext());
    }

    /**
     * Neither synchronized nor gated by stopped, so it also reaches ConfigManager after shutdown.
     */
    void handleFailure() {
        this.configManager.handleFailure();
    }

    /**
     * Receives a finished configuration update through the static applyUpdate accessor. It re-logs
     * test infos, refreshes the assignment and request records, then schedules a send and notifies
     * both listener lists.
     */
    private synchronized void applyUpdate(boolean testInfoChanged, RequestData request) {
        boolean stopEarly = JsonFields.shortCircuit;
        // Clearing this lets markRun and activateExperiment report each experiment's participation
        // once more under the new configuration.
        this.reportedIds.clear();
        List<TestInfo> test_infos = new LinkedList<>();
        Iterator<Long> it = getEnrolledIds().iterator();
        while (it.hasNext()) {
            Long experiment_id = it.next();
            test_infos.add(buildTestInfo(experiment_id.longValue()));
            if (stopEarly) {
                break;
            }
        }
        // A changed test info set is logged under etag -1. Otherwise the same list is logged under
        // the etag of the current state.
        if (testInfoChanged) {
            this.eventLogger.logTestInfosForEtag(-1, getEnrolledIds(), test_infos);
        }
        if (!testInfoChanged || stopEarly) {
            // Reads the etag through getCurrentState(), so this branch expects a loaded state.
            int current_etag = getCurrentState().data().etag();
            this.eventLogger.logTestInfosForEtag(current_etag, getEnrolledIds(), test_infos);
        }
        this.assignments.update(getSnapshot());
        // Records the sequence and timestamp of the request that produced this update.
        this.metrics.updateRequest(request.sequence(), request.timestamp());
        Map<String, Object> current_config;
        try {
            // A RuntimeException from the target source is logged. An empty map then takes its
            // place, so the CONFIGURATION attributes are set to an empty map.
            current_config = this.attributeSource.values();
        } catch (RuntimeException re) {
            Logger.warnWithCause(TAG, strings[18], re);
            current_config = new HashMap<>();
        }
        // Logs the test infos a further time only when the configuration attributes actually
        // changed.
        if (this.attributes.set(AttributeType.CONFIGURATION, current_config)) {
            this.eventLogger.logTestInfos(getEnrolledIds(), test_infos);
        }
        // Scheduling happens before the listener notifications. Both notifications only submit
        // work to the background executor, so neither waits for the listeners.
        this.dispatcher.schedule();
        notifyProcessedListeners();
        notifyExperimentListeners();
    }

    /**
     * The submitted ExperimentsProcessor runs on Threads.background. This method only submits it
     * and holds the lock just long enough to do so.
     */
    final synchronized void notifyProcessedListeners() {
        Threads.background.submit(new ExperimentsProcessor(this));
    }

    final synchronized void notifyExperimentListeners() {
        Threads.background.submit(new OuterHolder(this));
    }

    /**
     * The etag defaults to 0 when no state has been loaded yet. Otherwise it comes from the
     * current state's data.
     */
    final synchronized TargetContext buildContext() {
        int etag;
        etag = 0;
        if (this.getCurrentState() != null) {
            etag = this.getCurrentState().data().etag();
        }
        return new TargetContext(this.attributeSource, this.getAttributes(), this.getDeviceAttributes(), this.getFlags(), this.getProfiles(), this.getGroups(), this.groupsTracker.current(), etag);
    }

    /**
     * Adds the id, reloads with empty custom and device maps so the new override set is evaluated,
     * then persists it through pushState. A duplicate id leaves the set as it was but still
     * reloads.
     */
    public void addOverride(Long overrideId) {
        if (this.stopped) {
            return;
        }
        this.overrides.add(overrideId);
        reloadExperiments(Collections.EMPTY_MAP, Collections.EMPTY_MAP);
        pushState();
    }

    /**
     * Mirror of addOverride. Removing an absent id still reloads and persists.
     */
    public void removeOverride(Long overrideId) {
        if (this.stopped) {
            return;
        }
        this.overrides.remove(overrideId);
        reloadExperiments(Collections.EMPTY_MAP, Collections.EMPTY_MAP);
        pushState();
    }

    /**
     * Empties the set in memory. pushState then stores the empty set with the current state.
     */
    public void clearOverrides() {
        if (this.stopped) {
            return;
        }
        this.overrides.clear();
        reloadExperiments(Collections.EMPTY_MAP, Collections.EMPTY_MAP);
        pushState();
    }

    public synchronized void addExperimentListener(Listener listener) {
        this.experimentListeners.add(listener);
    }

    public synchronized void addEventListener(TrackingListener listener) {
        this.eventListeners.add(listener);
    }

    /**
     * Saves a copy of the stored state carrying the in-memory overrides. With nothing stored it
     * logs an error and saves nothing.
     */
    public synchronized void pushState() {
        if (this.stopped) {
            return;
        }
        StoredState state = this.stateStore.load();
        if (state == null) {
            Logger.error(TAG, strings[46]);
            return;
        }
        this.stateStore.save(state.withOverrides(this.overrides));
    }

    /**
     * Persists the state source's default overrides but leaves the in-memory overrides set
     * unchanged, so the two differ until the next pushState.
     */
    public synchronized void resetState() {
        if (this.stopped) {
            return;
        }
        StoredState state = this.stateStore.load();
        if (state == null) {
            Logger.error(TAG, strings[17]);
            return;
        }
        this.stateStore.save(state.withOverrides(this.stateSource.defaultOverrides()));
    }

    /**
     * Returns null when nothing has been stored yet.
     */
    public synchronized Long getStateId() {
        StoredState state;
        state = this.stateStore.load();
        return state != null ? state.stateId() : null;
    }

    /**
     * Called through the static accessor. It keeps pendingCount and calls processPending once the
     * count returns to zero.
     */
    private void adjustPending(Integer diff) {
        Logger.verbose(TAG, strings[14] + diff);
        // Off the callback thread, with a proxy available, the diff is handed to the proxy for the
        // callback thread and this call returns. Without a proxy the count is changed on the
        // calling thread.
        if (!this.proxyConfig.callbackThread().isCurrent() && this.methodProxy != null) {
            this.methodProxy.invoke(strings[13], diff);
            if (!JsonFields.shortCircuit) {
                return;
            }
        }
        this.pendingCount += diff.intValue();
        Logger.verbose(TAG, strings[12] + this.pendingCount);
        // A nonzero count, including a negative one, returns without processing.
        if (this.pendingCount != 0) {
            return;
        }
        // Only processPending runs under the instance lock. The rest of the method is not
        // synchronized.
        synchronized (this) {
            this.configManager.processPending();
        }
    }

    /**
     * Registers a LifecycleCallback bound to this manager with the given tracker.
     */
    public void attachObserver(LifecycleTracker observer) {
        observer.register(new LifecycleCallback(this));
    }

    /**
     * Hands the comparators to the event logger. Nothing happens after shutdown.
     */
    public void addEvents(List<MapComparator> events) {
        if (this.stopped) {
            return;
        }
        this.eventLogger.addComparators(events);
    }

    public void removeEvents(List<MapComparator> events) {
        if (this.stopped) {
            return;
        }
        this.eventLogger.removeComparators(events);
    }

    /**
     * Looks the name up in the current snapshot. The enrolled experiments come first, then the
     * other experiments, which log user-facing messages. It returns the event found, or null when
     * there is no snapshot or no match.
     */
    public ExperimentEvent findExperiment(String experimentName) {
        if (this.stopped) {
            return null;
        }
        Long experimentId = null;
        // The finally block runs after the synchronized block has exited, so tracking listeners
        // are called without the instance lock, even when the method returns from inside the
        // block.
        try {
            synchronized (this) {
                ConfigSnapshot snapshot = getSnapshot();
                if (snapshot != null) {
                    // A name without an id leaves experimentId null, so no access notification is
                    // sent.
                    experimentId = snapshot.experimentIds().get(experimentName);
                    ExperimentEvent event_data = snapshot.enrolledExperiments().get(experimentName);
                    if (event_data != null) {
                        return event_data;
                    }
                    ExperimentEvent endEvent = snapshot.otherExperiments().get(experimentName);
                    if (endEvent != null) {
                        // An end event gets one message and any other non-enrolled event gets a
                        // different one. In both cases the event is still returned.
                        if (endEvent instanceof ExperimentEndEvent) {
                            String warning = strings[11] + EventBase.describe(experimentName) + strings[8];
                            Logger.userMessage(TAG, warning);
                        }
                        if (!(endEvent instanceof ExperimentEndEvent) || JsonFields.shortCircuit) {
                            String warning2 = strings[10] + EventBase.describe(experimentName) + strings[9];
                            Logger.userMessage(TAG, warning2);
                        }
                    }
                    return endEvent;
                }
                return null;
            }
        } finally {
            if (experimentId != null) {
                notifyAccessed(experimentId.longValue());
            }
        }
    }

    /**
     * Calls each tracking listener in registration order. findExperiment and activateExperiment
     * call this outside the lock.
     */
    private void notifyAccessed(long experimentId) {
        boolean stopEarly = JsonFields.shortCircuit;
        Iterator<TrackingListener> it = this.eventListeners.iterator();
        while (it.hasNext()) {
            TrackingListener listener = it.next();
            listener.onExperimentAccessed(experimentId);
            if (stopEarly) {
                break;
            }
        }
    }

    /**
     * Delivers an event to each tracking listener in registration order. Some callers hold the
     * lock here, for example logMetric and setMetric. Others call it before taking the lock, such
     * as logEventWithProperties and logTrackedEvent.
     */
    private void notifyEvent(String eventName, EventType eventKind, Map<String, Object> properties) {
        boolean stopEarly = JsonFields.shortCircuit;
        Iterator<TrackingListener> it = this.eventListeners.iterator();
        while (it.hasNext()) {
            TrackingListener listener = it.next();
            listener.onEvent(eventName, eventKind, properties);
            if (stopEarly) {
                break;
            }
        }
    }

    /**
     * Looks up the variant only when the snapshot's state holds an ExperimentConfig. The bridge is
     * told only on a first run. The run listener is posted to the executor only when both the
     * listener and the variant are non-null.
     */
    private synchronized void notifyRun(Long experimentId, boolean firstRun) {
        ConfigSnapshot snapshot = getSnapshot();
        if (snapshot == null) {
            return;
        }
        StateData configData = snapshot.state().data();
        if (configData instanceof ExperimentConfig) {
            VariantInfo assignment = ((ExperimentConfig) configData).findVariant(experimentId.longValue());
            if (firstRun) {
                sendToBridge(assignment);
            }
            if (this.runListener != null && assignment != null) {
                this.executor.post(new VariantTask(this, assignment, firstRun));
            }
        }
    }

    /**
     * Reads the listener under the lock, then calls it after releasing the lock, so the callback
     * runs without holding this object's monitor.
     */
    private void fireRunListener(VariantInfo assignment, boolean firstRun) {
        Apptimize.OnExperimentRunListener fire_callback;
        synchronized (this) {
            fire_callback = this.runListener;
        }
        if (fire_callback != null) {
            fire_callback.onExperimentRun(assignment.testName(), assignment.variantName(), firstRun);
        }
    }

    /**
     * Only enrolled experiments count. The first call per experiment after an update records
     * participation, logs its test info, writes the participation attributes and schedules a send.
     * Repeat calls only notify the run with the stored first-participation flag.
     */
    public synchronized void markRun(String experimentName) {
        if (this.stopped) {
            return;
        }
        ConfigSnapshot snapshot = getSnapshot();
        if (snapshot == null) {
            return;
        }
        Long experimentID = snapshot.experimentIds().get(experimentName);
        if (experimentID == null) {
            return;
        }
        if (snapshot.enrolledExperiments().containsKey(experimentName)) {
            VariantInfo assignment = findAssignment(experimentID.longValue());
            // markParticipated's return value tells notifyRun whether this is a first run.
            boolean was_new = this.assignments.markParticipated(experimentID.longValue(), assignment.sequence());
            notifyRun(experimentID, was_new);
            // add() returns false when the experiment was already reported since the last update,
            // which skips the metrics and logging below.
            if (this.reportedIds.add(experimentID)) {
                this.metrics.recordParticipation(experimentID.longValue());
                this.eventLogger.logTestInfo(buildTestInfo(experimentID.longValue()));
                reportVariant(experimentID.longValue());
                this.dispatcher.schedule();
            }
        }
    }

    /**
     * Reads the ConfigManager's current state directly rather than the snapshot. It returns null
     * when no state exists or the state is not an ExperimentConfig.
     */
    private VariantInfo findAssignment(long experimentID) {
        StoredState cached_state = this.configManager.currentState();
        if (cached_state == null) {
            return null;
        }
        StateData cached_data = cached_state.data();
        if (!(cached_data instanceof ExperimentConfig)) {
            return null;
        }
        ExperimentConfig cached_config = (ExperimentConfig) cached_data;
        return cached_config.findVariant(experimentID);
    }

    /**
     * Combines the assigned variant's test id, revision and sequence into one TestInfo. It expects
     * an assignment to exist for the id.
     */
    private TestInfo buildTestInfo(long experimentId) {
        VariantInfo assignment = findAssignment(experimentId);
        return new TestInfo(assignment.testId(), assignment.revision(), assignment.sequence());
    }

    /**
     * Records the variant's sequence under two PARTICIPATION keys, built by string concatenation.
     * With experiment 12, variant 7 and revision 3, the keys are "123" and "73". Both keys are
     * written whenever either one is missing.
     */
    private void reportVariant(long experimentID) {
        VariantInfo assignment = findAssignment(experimentID);
        // Variants whose sequence is -1 are skipped without writing anything.
        if (assignment.sequence() != -1) {
            String attributeName = experimentID + "" + assignment.revision();
            String attributeValue = assignment.variantId() + "" + assignment.revision();
            if (this.attributes.get(AttributeType.PARTICIPATION, attributeName) == null || this.attributes.get(AttributeType.PARTICIPATION, attributeValue) == null) {
                String debug_message = strings[45] + attributeName + strings[43] + attributeValue + strings[42] + String.valueOf(assignment.sequence());
                Logger.trace(TAG, debug_message);
                // PARTICIPATION writes go through applyAttributes, which excludes this type from
                // notifyUpdated, so they do not start a reload.
                setAttributeForType(AttributeType.PARTICIPATION, attributeName, new Integer(assignment.sequence()));
                setAttributeForType(AttributeType.PARTICIPATION, attributeValue, new Integer(assignment.sequence()));
                if (!JsonFields.shortCircuit) {
                    return;
                }
            }
            // Reached when both keys already exist, and only a trace line is written.
            Logger.trace(TAG, strings[44]);
        }
    }

    /**
     * The lock is taken in two separate blocks. The first checks reportedIds and the second does
     * the recording. An id already reported returns early with a non-first run notice, if
     * enrolled, and that path sends no access notification.
     */
    public void activateExperiment(long experimentId) {
        if (this.stopped) {
            FileLogger.logStackTrace(strings[41] + experimentId);
            return;
        }
        FileLogger.logStackTrace(strings[39] + experimentId);
        synchronized (this) {
            // add() fails for an id already reported since the last applyUpdate.
            if (!this.reportedIds.add(Long.valueOf(experimentId))) {
                FileLogger.logValue(strings[38], Long.valueOf(experimentId));
                if (getEnrolledIds().contains(Long.valueOf(experimentId))) {
                    FileLogger.logValue(strings[37], Long.valueOf(experimentId));
                    notifyRun(Long.valueOf(experimentId), false);
                }
                return;
            }
        }
        try {
            synchronized (this) {
                // Participation is recorded for any id that reaches here, enrolled or not. The
                // test info, the run notice and the variant attributes follow only for enrolled
                // ids.
                this.metrics.recordParticipation(experimentId);
                if (getEnrolledIds().contains(Long.valueOf(experimentId))) {
                    FileLogger.logValue(strings[40], Long.valueOf(experimentId));
                    this.eventLogger.logTestInfo(buildTestInfo(experimentId));
                    VariantInfo assignment = findAssignment(experimentId);
                    boolean was_new = this.assignments.markParticipated(experimentId, assignment.sequence());
                    notifyRun(Long.valueOf(experimentId), was_new);
                    reportVariant(experimentId);
                }
                // The send is scheduled whether or not the id was enrolled.
                this.dispatcher.schedule();
            }
        } finally {
            // Runs once the lock has been released, even if the recording above throws.
            notifyAccessed(experimentId);
        }
    }

    /**
     * Adds value to the named metric and logs a CUSTOM event carrying the value in one property.
     * Listeners are notified while the lock is held.
     */
    public void logMetric(String metricName, double value) {
        if (this.stopped) {
            return;
        }
        synchronized (this) {
            this.metrics.incrementMetric(metricName, value);
            Map<String, Object> props = new HashMap<>();
            props.put(strings[47], Double.valueOf(value));
            this.eventLogger.logEvent(metricName, EventType.CUSTOM, props);
            notifyEvent(metricName, EventType.CUSTOM, props);
            this.dispatcher.schedule();
        }
    }

    /**
     * Counts the event as a metric increment of 1.0 and logs it with an empty property map.
     */
    public void logEvent(String eventName) {
        if (this.stopped) {
            return;
        }
        synchronized (this) {
            this.metrics.incrementMetric(eventName, 1.0d);
            HashMap hashMap = new HashMap();
            this.eventLogger.logEvent(eventName, EventType.CUSTOM, hashMap);
            notifyEvent(eventName, EventType.CUSTOM, hashMap);
            this.dispatcher.schedule();
        }
    }

    /**
     * Listeners hear about the event before the lock is taken. INTERNAL and SYSTEM events are
     * logged but not counted as metrics. Other types are counted under the type's prefix plus the
     * key from buildEventKey.
     */
    public void logEventWithProperties(String eventName, EventType eventType, Map<String, Object> properties) {
        String eventKey;
        if (this.stopped) {
            return;
        }
        if (eventName == null) {
            // A null name throws before any listener or store sees the event.
            throw new NullPointerException(strings[21]);
        }
        notifyEvent(eventName, eventType, properties);
        synchronized (this) {
            if (eventType != EventType.INTERNAL && eventType != EventType.SYSTEM) {
                eventKey = buildEventKey(eventName, eventType, properties);
                this.metrics.incrementMetric(eventType.getV3Prefix() + eventKey, 1.0d);
            }
            this.eventLogger.logEvent(eventName, eventType, properties);
            this.dispatcher.schedule();
        }
    }

    /**
     * Types other than KEYED and DETAILED use the event name as the key. For those two types the
     * key is built only from property values, and the event name plays no part. The properties map
     * must be non-null here, or containsKey throws.
     */
    private static String buildEventKey(String eventName, EventType eventType, Map<String, Object> eventProperties) {
        boolean stopEarly = JsonFields.shortCircuit;
        if (eventType != EventType.KEYED && eventType != EventType.DETAILED) {
            return eventName;
        }
        // Values are appended with string concatenation, so a present key whose value is null
        // contributes the text "null".
        String eventTypeKey = "";
        if (eventProperties.containsKey(strings[55])) {
            eventTypeKey = eventTypeKey + eventProperties.get(strings[49]);
        }
        // The second component is tried only when the first property comparison did not match, or
        // matched without its property being present.
        boolean checkSecond = true;
        if (strings[57].equals(eventProperties.get(strings[63]))) {
            checkSecond = false;
            if (eventProperties.containsKey(strings[51])) {
                // A separator goes in only between components, never before the first one.
                if (eventTypeKey.length() > 0) {
                    eventTypeKey = eventTypeKey + strings[56];
                }
                eventTypeKey = eventTypeKey + eventProperties.get(strings[59]);
                checkSecond = stopEarly;
            }
        }
        if (checkSecond && strings[62].equals(eventProperties.get(strings[54])) && eventProperties.containsKey(strings[61])) {
            if (eventTypeKey.length() > 0) {
                eventTypeKey = eventTypeKey + strings[50];
            }
            eventTypeKey = eventTypeKey + eventProperties.get(strings[52]);
        }
        // Without the final property, the key built so far is returned, possibly an empty string.
        if (!eventProperties.containsKey(strings[58])) {
            return eventTypeKey;
        }
        if (eventTypeKey.length() > 0) {
            eventTypeKey = eventTypeKey + strings[53] + eventProperties.get(strings[48]) + "";
            if (!stopEarly) {
                return eventTypeKey;
            }
        }
        // Reached when nothing has been built yet, so the key becomes just the final property's
        // value.
        return eventTypeKey + eventProperties.get(strings[60]);
    }

    /**
     * Passes the properties to the event logger and schedules a send. No metric is touched and no
     * listener is told.
     */
    public void recordProperties(String eventName, Map<String, Object> properties) {
        if (this.stopped) {
            return;
        }
        synchronized (this) {
            this.eventLogger.logProperties(eventName, properties);
            this.dispatcher.schedule();
        }
    }

    /**
     * Same recording as logEvent, except that listeners are notified before the lock is taken.
     */
    public void logTrackedEvent(String eventName) {
        if (this.stopped) {
            return;
        }
        HashMap hashMap = new HashMap();
        notifyEvent(eventName, EventType.CUSTOM, hashMap);
        synchronized (this) {
            this.metrics.incrementMetric(eventName, 1.0d);
            this.eventLogger.logEvent(eventName, EventType.CUSTOM, hashMap);
            this.dispatcher.schedule();
        }
    }

    /**
     * Like logMetric, but it overwrites the metric's value instead of adding to it.
     */
    public void setMetric(String metricName, double value) {
        if (this.stopped) {
            return;
        }
        synchronized (this) {
            this.metrics.setMetric(metricName, value);
            Map<String, Object> props = new HashMap<>();
            props.put(strings[36], Double.valueOf(value));
            this.eventLogger.logEvent(metricName, EventType.CUSTOM, props);
            notifyEvent(metricName, EventType.CUSTOM, props);
            this.dispatcher.schedule();
        }
    }

    /**
     * Collects every input for the request under the lock, then sends outside it, so the network
     * call does not hold the monitor. It returns early when no state is loaded or the state has no
     * request ids.
     */
    public void refreshExperiments() {
        if (this.stopped) {
            return;
        }
        StoredState sn;
        RequestData request;
        Map customAttributes;
        Map deviceAttributes;
        long last_etag;
        List pendingEvents;
        List ids;
        synchronized (this) {
            sn = this.configManager.currentState();
            if (sn == null) {
                Logger.notice(TAG, strings[16]);
                return;
            }
            request = this.metrics.currentRequest();
            customAttributes = this.attributes.customAttributes();
            deviceAttributes = this.attributes.allAttributes();
            last_etag = this.metrics.lastEtag();
            pendingEvents = this.eventLogger.pendingEvents();
            ids = sn.data().requestIds();
            if (ids == null || ids.size() == 0) {
                Logger.notice(TAG, strings[15]);
                return;
            }
        }
        // getSnapshot re-acquires the lock briefly, so the snapshot can be newer than the values
        // collected above.
        HttpURLConnection connection = this.dispatcher.send(ids, sn, request, customAttributes, deviceAttributes, last_etag, pendingEvents, getSnapshot());
        // A null connection leaves the request uncommitted and the pending events not marked as
        // sent.
        if (connection != null) {
            this.metrics.commitRequest(request);
            this.eventLogger.onEventsSent(pendingEvents, connection);
        }
    }

    /**
     * The flag is set first, so unsynchronized entry points start returning early. The event
     * logger, the metrics store and the dispatcher are then shut down in that order. Nothing shown
     * resets the flag.
     */
    public synchronized void shutdown() {
        this.stopped = true;
        this.eventLogger.shutdown();
        this.metrics.close();
        this.dispatcher.stop();
    }

    /**
     * Returns a new empty list when stopped or when there is no snapshot yet. Otherwise it returns
     * the snapshot's exposure list.
     */
    public synchronized List<ExposureRecord> getTrackedResults() {
        if (this.stopped) {
            return new ArrayList<>();
        }
        ConfigSnapshot snapshot = this.configManager.snapshot();
        if (snapshot == null) {
            return new ArrayList<>();
        }
        return snapshot.exposures();
    }

    public synchronized StoredState getCurrentState() {
        return this.configManager.currentState();
    }

    /**
     * Shorthand for a single CUSTOM attribute.
     */
    public synchronized void setAttribute(String key, Object value) {
        setAttributeForType(AttributeType.CUSTOM, key, value);
    }

    /**
     * Wraps the one key and value in a SingleAttributeMap so it follows the same path as a bulk
     * update.
     */
    public synchronized void setAttributeForType(AttributeType set_type, String key, Object value) {
        applyAttributes(set_type, new SingleAttributeMap(this, key, value));
    }

    /**
     * A change to any type except PARTICIPATION triggers notifyUpdated, which reloads experiments
     * when a configuration is loaded.
     */
    public synchronized void applyAttributes(AttributeType set_type, Map<String, Object> values) {
        boolean changed;
        if (this.stopped) {
            return;
        }
        changed = this.attributes.set(set_type, values);
        if (changed && set_type != AttributeType.PARTICIPATION) {
            notifyUpdated(strings[20]);
        }
    }

    public synchronized void clearType(AttributeType type) {
        clearTypes(Arrays.asList(new AttributeType[]{type}));
    }

    /**
     * Notifies with a fixed reason once every type is cleared, even if nothing was actually
     * removed.
     */
    public synchronized void clearTypes(List<AttributeType> types) {
        boolean stopEarly = JsonFields.shortCircuit;
        if (this.stopped) {
            return;
        }
        for (AttributeType type : types) {
            this.attributes.clear(type);
            if (stopEarly) {
                break;
            }
        }
        notifyUpdated(strings[26]);
    }

    /**
     * Reloads only when the current state holds an ExperimentConfig. The reason goes into the
     * UpdateCallback that finishes the reload.
     */
    private synchronized void notifyUpdated(String reason) {
        StoredState sn = this.configManager.currentState();
        if (sn == null || !(sn.data() instanceof ExperimentConfig)) {
            return;
        }
        reloadExperimentsThen(Collections.EMPTY_MAP, Collections.EMPTY_MAP, new UpdateCallback(this, reason));
    }

    /**
     * Looks up a class and two static methods on it by name. A missing class is logged at debug
     * level and a missing method as a warning. Either way the missing Method fields stay null and
     * sendToBridge does nothing.
     */
    private synchronized void initReflection() {
        try {
            Class tendril_class = Class.forName(strings[2]);
            this.eventMethod = tendril_class.getDeclaredMethod(strings[1], String.class, Map.class);
            // If the first lookup succeeded but this one throws, eventMethod stays set while
            // tagsMethod is null, which sendToBridge also treats as unavailable.
            this.tagsMethod = tendril_class.getDeclaredMethod(strings[0], String.class, String[].class);
            Logger.debug(TAG, strings[3]);
        } catch (ClassNotFoundException e) {
            Logger.debug(TAG, strings[4]);
        } catch (NoSuchMethodException e) {
            Logger.warn(TAG, strings[5]);
        }
    }

    /**
     * Runs only in debug mode with both reflected methods present. It makes two static calls with
     * null receivers: one with a map describing this assignment, and one with the tags of every
     * participated test. Access and invocation failures are logged as warnings and not rethrown.
     */
    public synchronized void sendToBridge(VariantInfo assignment) {
        boolean stopEarly = JsonFields.shortCircuit;
        if (this.eventMethod != null && this.tagsMethod != null && this.debugMode) {
            try {
                String experiment_name = strings[29];
                String test_name = assignment.testName();
                String variant_name = assignment.variantName();
                Map<String, String> testing_tendril_props = new HashMap<>();
                testing_tendril_props.put(strings[28], assignment.testName());
                testing_tendril_props.put(strings[31], assignment.variantName());
                // The tag is the test name followed directly by the variant name. For example,
                // test "A" with variant "B" gives "AB".
                testing_tendril_props.put(strings[30], test_name + "" + variant_name);
                this.eventMethod.invoke(null, experiment_name, testing_tendril_props);
                // getTestInfo is synchronized too, and the monitor is re-entrant, so calling it
                // while this lock is held does not block.
                Map<String, ApptimizeTestInfo> testInfo = getTestInfo();
                List<String> keys = new ArrayList<>();
                Iterator<String> it = testInfo.keySet().iterator();
                while (it.hasNext()) {
                    String testInfoKey = it.next();
                    ApptimizeTestInfo info = testInfo.get(testInfoKey);
                    if (info.userHasParticipated()) {
                        keys.add(info.getTestName() + "" + info.getEnrolledVariantName());
                    }
                    if (stopEarly) {
                        break;
                    }
                }
                this.tagsMethod.invoke(null, experiment_name, keys.toArray(new String[keys.size()]));
            } catch (IllegalAccessException illex) {
                Logger.warn(TAG, strings[27]);
            } catch (InvocationTargetException invex) {
                Logger.warn(TAG, strings[32]);
            }
        }
    }

    /**
     * Builds an unmodifiable map keyed by test name, with one entry per enrolled id that has a
     * running variant. If two ids share a test name, the later one replaces the earlier. With no
     * state, or a state that is not an ExperimentConfig, the result is an empty map.
     */
    public synchronized Map<String, ApptimizeTestInfo> getTestInfo() {
        boolean stopEarly = JsonFields.shortCircuit;
        Map<String, ApptimizeTestInfo> testInfo = new HashMap<>();
        StoredState cached_state = this.configManager.currentState();
        if (cached_state == null) {
            return Collections.unmodifiableMap(testInfo);
        }
        StateData cached_data = cached_state.data();
        if (!(cached_data instanceof ExperimentConfig)) {
            return Collections.unmodifiableMap(testInfo);
        }
        ExperimentConfig collection = (ExperimentConfig) cached_data;
        Map participationTimes = this.assignments.participationTimes();
        Iterator<Long> it = getEnrolledIds().iterator();
        while (it.hasNext()) {
            Long testId = it.next();
            VariantInfo runningVariant = collection.findVariant(testId.longValue());
            if (runningVariant == null) {
                Logger.warn(TAG, strings[7] + testId + strings[6]);
                if (!stopEarly) {
                    continue;
                }
            }
            Date testParticipationTime = null;
            if (participationTimes.containsKey(testId)) {
                // Participation times are stored as epoch milliseconds keyed by experiment id. Ids
                // missing from that map get a null participation date.
                testParticipationTime = new Date(((Long) participationTimes.get(testId)).longValue());
            }
            Date baseVersionViewTime = null;
            if (runningVariant.startTime() != null) {
                baseVersionViewTime = new Date(runningVariant.startTime().longValue());
            }
            // The same id-plus-revision key that reportVariant writes. For example, id 12 at
            // revision 3 reads the "123" entry, and a missing entry counts as 0.
            String userSpecificAttributeKey = testId + "" + runningVariant.revision();
            Integer testOcurrencesCount = (Integer) this.attributes.get(AttributeType.PARTICIPATION, userSpecificAttributeKey);
            if (testOcurrencesCount == null) {
                testOcurrencesCount = 0;
            }
            ApptimizeTestInfo apptimize_test_info = new ApptimizeTestInfo(runningVariant.testName(), runningVariant.variantId(), runningVariant.variantName(), testId, baseVersionViewTime, testParticipationTime, this.assignments.hasParticipated(testId.longValue()), runningVariant.revision(), runningVariant.sequence(), testOcurrencesCount);
            testInfo.put(runningVariant.testName(), apptimize_test_info);
            if (stopEarly) {
                break;
            }
        }
        return Collections.unmodifiableMap(testInfo);
    }

    /**
     * Maps each variant's test id to an unmodifiable map of its test and variant ids and names.
     * Another variant with the same test id replaces the earlier entry. An empty map is returned
     * when no ExperimentConfig is loaded.
     */
    public synchronized Map<Long, Map<String, Object>> getAssignments() {
        boolean stopEarly = JsonFields.shortCircuit;
        Map<Long, Map<String, Object>> assignments = new HashMap<>();
        StoredState cached_state = this.configManager.currentState();
        if (cached_state == null) {
            return Collections.unmodifiableMap(assignments);
        }
        StateData cached_data = cached_state.data();
        if (!(cached_data instanceof ExperimentConfig)) {
            return Collections.unmodifiableMap(assignments);
        }
        ExperimentConfig cached_config = (ExperimentConfig) cached_data;
        Iterator<? extends VariantInfo> it = cached_config.collectVariants().iterator();
        while (it.hasNext()) {
            VariantInfo variant = it.next();
            Map<String, Object> subMapping = new HashMap<>();
            subMapping.put(strings[25], variant.testId());
            subMapping.put(strings[22], variant.variantName());
            subMapping.put(strings[24], variant.variantId());
            subMapping.put(strings[23], variant.testName());
            assignments.put(variant.testId(), Collections.unmodifiableMap(subMapping));
            if (stopEarly) {
                break;
            }
        }
        return Collections.unmodifiableMap(assignments);
    }

    /**
     * Acts only when the id really changes. It then updates the event logger and ConfigManager,
     * and clears six attribute types. clearTypes then calls notifyUpdated, which reloads when a
     * configuration is loaded.
     */
    public synchronized void setUserId(String user_id) {
        if (!Maps.equal(this.userId, user_id)) {
            this.userId = user_id;
            this.eventLogger.setUserId(user_id);
            this.configManager.setUserId(user_id);
            clearTypes(Arrays.asList(AttributeType.CONFIGURATION, AttributeType.CUSTOM, AttributeType.USER, AttributeType.AUDIENCE, AttributeType.COHORT, AttributeType.SEGMENT));
        }
    }

    /**
     * Not synchronized, so it reads the field without taking the lock.
     */
    public String getUserId() {
        return this.userId;
    }

    public String getAppId() {
        return this.appId;
    }

    /**
     * Not synchronized. fireRunListener and notifyRun read this field when a run is reported.
     */
    public void setRunListener(Apptimize.OnExperimentRunListener runListener) {
        this.runListener = runListener;
    }

    /**
     * Adds to the copy-on-write list without taking the instance lock.
     */
    public void addProcessedListener(Apptimize.OnExperimentsProcessedListener processedListener) {
        this.processedListeners.add(processedListener);
    }

    public void removeProcessedListener(Apptimize.OnExperimentsProcessedListener processedListener) {
        this.processedListeners.remove(processedListener);
    }

    /**
     * ConfigManager supplies the set. applyState, applyUpdate and getTestInfo iterate it while the
     * lock is held.
     */
    final synchronized Set<Long> getEnrolledIds() {
        return this.configManager.enrolledIds();
    }

    public synchronized TargetSource getConfigSource() {
        return this.attributeSource;
    }

    public synchronized ConfigSnapshot getSnapshot() {
        return this.configManager.snapshot();
    }

    /**
     * Read-only view over the attribute store's combined map.
     */
    public synchronized Map<String, Object> getAttributes() {
        return Collections.unmodifiableMap(this.attributes.allAttributes());
    }

    public synchronized Map<String, Object> getDeviceAttributes() {
        return this.attributes.deviceAttributes();
    }

    public synchronized Map<String, Object> getAttributesFor(AttributeType type) {
        return this.attributes.attributesOfType(type);
    }

    /**
     * Performs the same lookup as getAttributesFor.
     */
    public synchronized Map<String, Object> getAttributesByType(AttributeType attribute_type) {
        return this.attributes.attributesOfType(attribute_type);
    }

    public synchronized Map<String, Boolean> getFlags() {
        return Collections.unmodifiableMap(this.flags.flags());
    }

    public synchronized Map<String, Set<String>> getGroups() {
        return Collections.unmodifiableMap(this.groups.groups());
    }

    public synchronized List<Map<String, Object>> getProfiles() {
        return Collections.unmodifiableList(this.profileSource.profiles());
    }

    /**
     * Static helper that reads one attribute type from any store, without a manager instance.
     */
    public static Map<String, Object> readAttributes(AttributeStore attributeStore, AttributeType type) {
        return attributeStore.attributesOfType(type);
    }

    /**
     * Static accessors from here down let the callback and task classes reach this instance's
     * private methods.
     */
    static void applyUpdate(ExperimentManager manager, boolean testInfoChanged, RequestData request) {
        manager.applyUpdate(testInfoChanged, request);
    }

    static void applyState(ExperimentManager manager, boolean attributesChanged, RequestData previous_request_data) {
        manager.applyState(attributesChanged, previous_request_data);
    }

    static void adjustPending(ExperimentManager manager, Integer diff) {
        manager.adjustPending(diff);
    }

    static void reloadExperiments(ExperimentManager manager, Map defaults_cache, Map device_cache) {
        manager.reloadExperiments(defaults_cache, device_cache);
    }

    static void fireRunListener(ExperimentManager manager, VariantInfo assignment, boolean firstRun) {
        manager.fireRunListener(assignment, firstRun);
    }

    static TestInfo buildTestInfo(ExperimentManager manager, long experimentId) {
        return manager.buildTestInfo(experimentId);
    }
}
