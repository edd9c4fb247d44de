/*
 * Keeps the app's active experiment configuration by switching between a default store and a
 * pending store of saved state. It evaluates configs into a ConfigSnapshot of variants, applied
 * test IDs, dependent keys and exposure records. Incoming configs go through queueEvent and
 * queueOrSend, which either save them or run the observer chain ending in an UpdateTask, and
 * refresh replays the stored state the same way. processEvent walks a config through targeting,
 * key collection and variant pipelines, then saves the snapshot and posts metrics. applyConfig
 * makes the pending store current, while handleFailure, rollback and flush return to the default
 * store, and snapshot changes are tracked through an optional event recorder tagged with an
 * Adler-32 checksum.
 */
package com.apptimize;

import android.os.StrictMode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.Adler32;

import org.json.JSONException;

public class ConfigManager implements SyncCallbacks {
	/**
	 * Set in the static initializer right after the message table, from the class's simple name.
	 */
	static final String TAG;
	/**
	 * Stays null if building it fails in the constructor, and track then does nothing.
	 */
	private EventRecorder bridge;

	private final String sdkKey;
	private final String appId;
	private final ProxyConfig context;
	/**
	 * Null until saveSnapshot, restoreSnapshot or refresh's reload first sets it; getChecksum and
	 * enrolledIds use empty sets meanwhile.
	 */
	private ConfigSnapshot snapshot;
	private final List<SyncObserver> observers;

	/**
	 * Counts handleFailure calls made while pending changes exist; applyConfig and processPending
	 * reset it to 0.
	 */
	private int retryCount = 0;
	private final StateStore defaultStore;
	private final StateStore pendingStore;
	/**
	 * Holds either defaultStore or pendingStore; hasPendingChanges compares references, so only
	 * those two may be assigned.
	 */
	StateStore currentStore;

	private final Publisher publisher;
	private final ExposureHandler exposureHandler;
	private final Tracker tracker;
	private Sampler sampler;

	private String userId;
	/**
	 * -1 means nothing reported yet; Adler-32 values lie in 0 to 2^32-1, so the first takeChange
	 * always reports a change.
	 */
	private long reportedChecksum = -1L;

	/**
	 * Copy-on-write, so an iteration works on a fixed copy while add runs.
	 */
	List<ChangeListener> changeListeners = new CopyOnWriteArrayList<>();

	/**
	 * Log and event messages, read by index throughout the class.
	 */
	private static final String[] STRINGS;

	static {
		// Fills all 18 slots in order 0 to 17: the first pass (next = -1) takes the default branch
		// into slot 0, each numbered case stores its slot and moves on, and case 16 stores slot 17
		// and ends the loop.
		String[] decoded = new String[18];
		String[] target = decoded;
		int index = 0;
		String encoded = "";
		int next = -1;
		outer:
		while (true) {
			int current = next;
			char[] chars = encoded.toCharArray();
			int length = chars.length;
			int pos = 0;
			int limit = length;
			char[] buffer = chars;
			int state;
			if (length <= 1 && length != 0) {
				state = 0;
			} else {
				state = 1;
			}
			while (true) {
				if (state == 0) {
					char[] work = buffer;
					int at = pos;
					while (true) {
						char ch = work[at];
						int key;
						// Each character is XORed with a key chosen by its position modulo 5.
						switch (pos % 5) {
							case 0:
								key = 51;
								break;
							case 1:
								key = 54;
								break;
							case 2:
								key = 26;
								break;
							case 3:
								key = 14;
								break;
							default:
								key = 105;
								break;
						}
						work[at] = (char) (ch ^ key);
						pos++;
						if ((limit = limit) != 0) {
							break;
						}
						work = buffer;
						at = limit;
					}
					state = 1;
					continue;
				}
				// Once every character has been processed, the result is interned and stored in
				// the current slot.
				if ((limit = limit) <= pos) {
					String value = new String(buffer).intern();
					int end = limit;
					switch (current) {
						case 0:
							target[index] = value;
							target = decoded;
							index = 2;
							encoded = "";
							next = 1;
							continue outer;
						case 1:
							target[index] = value;
							target = decoded;
							index = 3;
							encoded = "";
							next = 2;
							continue outer;
						case 2:
							target[index] = value;
							target = decoded;
							index = 4;
							encoded = "";
							next = 3;
							continue outer;
						case 3:
							target[index] = value;
							target = decoded;
							index = 5;
							encoded = "";
							next = 4;
							continue outer;
						case 4:
							target[index] = value;
							target = decoded;
							index = 6;
							encoded = "";
							next = 5;
							continue outer;
						case 5:
							target[index] = value;
							target = decoded;
							index = 7;
							encoded = "";
							next = 6;
							continue outer;
						case 6:
							target[index] = value;
							target = decoded;
							index = 8;
							encoded = "";
							next = 7;
							continue outer;
						case 7:
							target[index] = value;
							target = decoded;
							index = 9;
							encoded = "";
							next = 8;
							continue outer;
						case 8:
							target[index] = value;
							target = decoded;
							index = 10;
							encoded = "";
							next = 9;
							continue outer;
						case 9:
							target[index] = value;
							target = decoded;
							index = 11;
							encoded = "";
							next = 10;
							continue outer;
						case 10:
							target[index] = value;
							target = decoded;
							index = 12;
							encoded = "";
							next = 11;
							continue outer;
						case 11:
							target[index] = value;
							target = decoded;
							index = 13;
							encoded = "";
							next = 12;
							continue outer;
						case 12:
							target[index] = value;
							target = decoded;
							index = 14;
							encoded = "";
							next = 13;
							continue outer;
						case 13:
							target[index] = value;
							target = decoded;
							index = 15;
							encoded = "";
							next = 14;
							continue outer;
						case 14:
							target[index] = value;
							target = decoded;
							index = 16;
							encoded = "";
							next = 15;
							continue outer;
						case 15:
							target[index] = value;
							target = decoded;
							index = 17;
							encoded = "";
							next = 16;
							continue outer;
						case 16:
							target[index] = value;
							break outer;
						default:
							target[index] = value;
							target = decoded;
							index = 1;
							encoded = "";
							next = 0;
							continue outer;
					}
				}
				state = 0;
			}
		}
		STRINGS = decoded;
		TAG = ConfigManager.class.getSimpleName();
	}

	public ConfigManager(
		StateStore defaultStore,
		PersistentStore snapshotFile,
		PersistentStore pendingFile,
		List<SyncObserver> observers,
		Publisher publisher,
		ExposureHandler exposureHandler,
		Tracker tracker,
		String sdkKey,
		String userId,
		String appKey,
		ProxyConfig context,
		Sampler sampler) {
		// Starts on the default store; the pending store may replace it below.
		this.currentStore = defaultStore;
		this.defaultStore = defaultStore;
		this.snapshotFile = snapshotFile;
		this.observers = observers;
		this.publisher = publisher;
		this.exposureHandler = exposureHandler;
		this.tracker = tracker;
		this.sdkKey = sdkKey;
		this.appId = appKey;
		this.context = context;
		this.sampler = sampler;

		setUserId(userId);

		Logger.info(TAG, STRINGS[4]);
		// If the pending store already holds saved state, it becomes current and is touched, so
		// state saved there earlier is used again.
		pendingStore = new StateStore(pendingFile, context, true);
		if (pendingStore.load() != null) {
			currentStore = pendingStore;
			pendingStore.touch();
		}

		try {
			// If a callback method cannot be found, the exception is logged and bridge stays null,
			// which turns track into a no-op.
			this.bridge = new EventRecorderBuilder(this)
				.withCallback(STRINGS[2], ConfigManager.class.getDeclaredMethod("", Map.class, Map.class, Map.class, Map.class, Set.class, Set.class, List.class))
				.withCallback(STRINGS[3], ConfigManager.class.getDeclaredMethod(""))
				.withCallback(STRINGS[5], ConfigManager.class.getDeclaredMethod("", Map.class))
				.build(context.getServiceState());
		} catch (NoSuchMethodException thrown) {
			Logger.error(TAG, STRINGS[6], thrown);
		}

		setUserId(userId);
	}

	@Override
	public synchronized long getChecksum() {
		// Combines the checksums of the applied test IDs and of the dependent keys, in that order,
		// into one Adler-32 value; with no snapshot both sets are empty.
		Adler32 adler32 = new Adler32();
		Set<Long> experimentIds = new HashSet<>();
		Set<String> keys = new HashSet<>();
		if (snapshot != null) {
			experimentIds = snapshot.getAppliedTestIds();
			keys = snapshot.getDependentKeys();
		}

		CryptoUtil.updateChecksum(adler32, CryptoUtil.checksum(experimentIds));
		CryptoUtil.updateChecksum(adler32, CryptoUtil.checksum(keys));
		return adler32.getValue();
	}

	@Override
	public void start() {
	}

	@Override
	public void stop() {
	}

	@Override
	public void reset() {
	}

	public synchronized void queueEvent(ExperimentConfig configUpdate, String teamId, String userId, final RequestData analyticsEvent, Set<Long> oldExperimentIds, TargetContext params) {
		boolean noPendingChanges;
		try {
			noPendingChanges = !hasPendingChanges();
		}
		catch (ClassCastException ce) {
			throw ce;
		}
		// With no pending changes, the config takes the normal replace-or-save path.
		if (noPendingChanges) {
			queueOrSend(configUpdate, teamId, userId, false, analyticsEvent, oldExperimentIds, params);
		} else {
			// While a pending store is current, the config only updates the default store, so a
			// later rollback returns to it and the pending config is left alone.
			StoredState state = new StoredState(
					appId,
					teamId,
					userId,
					context.scheduler().sessionId(),
					configUpdate,
					oldExperimentIds,
					Objects.newMarker());

			defaultStore.save(state);
		}
	}

	public synchronized void refresh(final RequestData analyticsEvent, final Set<Long> oldExperimentIds, TargetContext params, final Runnable runnable) {
		// Replays whatever state the current store holds through the observers.
		StoredState state = currentStore.load();
		if (state != null) {
			final StateData data = state.data();
			if (data instanceof ExperimentConfig) {
				// ExperimentConfig data runs the step observers and then a RefreshTask, which
				// receives the stored state and the caller's arguments.
				runInForeground(data, new RefreshTask(this, data, analyticsEvent, state, oldExperimentIds, params, runnable));
			}
			else {
				// Other data only reloads the snapshot from its file; StrictMode's disk checks are
				// relaxed for the read, and finally restores the old policy even if loading
				// throws.
				StrictMode.ThreadPolicy policy = StrictMode.allowThreadDiskWrites();
				try {
					snapshot = SnapshotLoader.load(snapshotFile.read(), context);
				} finally {
					StrictMode.setThreadPolicy(policy);
				}
				runInForeground(data, new FinishTask(this, runnable));
			}
		}
		else {
			Logger.debug(TAG, STRINGS[15]);
			// With nothing stored, the completion runs at once on this thread.
			runnable.run();
		}
	}

	synchronized void processIfNewer(
		StateData update,
		RequestData analyticsEvent,
		StoredState state,
		Set<Long> oldExperimentIds,
		TargetContext params) {
		StoredState current = currentState();
		try {
			// Equal etags are processed: with a stored etag of 5, an update with etag 5 runs and
			// one with etag 4 is dropped; a non-ExperimentConfig update fails the cast.
			if (current == null || current.data().etag() <= update.etag()) {
				processEvent((ExperimentConfig) update, analyticsEvent, state, oldExperimentIds, params);
			}
		}
		catch (ClassCastException ce) {
			throw ce;
		}
	}

	private PersistentStore snapshotFile;

	public void setUserId(String userId) {
		this.userId = userId;
	}

	/**
	 * Both factories receive the observers as a ListNode chain plus the completion to run after
	 * them.
	 */
	static Runnable createTask(
			final StateData update,
			ListNode<SyncObserver> syncActions,
			final Runnable completion) {
		return new ObserverChainTask(syncActions, completion, update);
	}

	private static Runnable createStepTask(
		final StateData update,
		ListNode<SyncObserver> syncActions,
		final Runnable completion) {
		return new ObserverStepTask(syncActions, completion, update);
	}

	private void runInBackground(final StateData update, final Runnable completion) {
		// Builds the chain from the current observers list and calls run at once on the calling
		// thread, as runInForeground does with the step task.
		createTask(update, ListNode.fromList(observers), completion).run();
	}

	private void runInForeground(final StateData update, final Runnable completion) {
		createStepTask(update, ListNode.fromList(observers), completion).run();
	}

	/**
	 * Counts calls while a pending state is active: the first touches the current store,
	 * the second rolls back to the default store.
	 */
	void handleFailure() {
		// Ignored unless rollback is enabled and a pending store is current.
		try {
			if (!context.getConfig().isRollbackEnabled()) {
				return;
			}
		} catch (ClassCastException e) {
			throw e;
		}
		try {
			if (!hasPendingChanges()) {
				return;
			}
		} catch (ClassCastException e) {
			throw e;
		}
		// Trace: the first call sets the count to 1 and touches the store; the second sets it to 2
		// and rolls back, after which nothing is pending and later calls return early until the
		// count is reset.
		if (++retryCount == 2) {
			rollback();
		} else if (retryCount == 1) {
			currentStore.touch();
		}
	}

	public void applyConfig(final ExperimentConfig update) {
		synchronized (this) {
			// Under the lock, the pending store becomes current, is touched and committed, and the
			// failure count restarts.
			retryCount = 0;
			Logger.info(TAG, STRINGS[12]);
			currentStore = pendingStore;
			currentStore.touch();
			currentStore.commit();
		}

		// Publishing and tracking run outside the lock; a JSON failure below only skips tracking,
		// because the store switch has already happened.
		publisher.queueStoreExperiments(update, "", null, true);

		try {
			track(STRINGS[14], getChecksum(), new Object[]{JsonUtils.toMap(update.toJson())});
		}
		catch (JSONException je) {
			Logger.warn(TAG, STRINGS[13], je);
			context.getErrorReporter().report(ErrorCode.PARSE_FAILURE, je);
		}
	}

	public void rollback() {
		StateData origUpdate = null;
		StoredState state;
		synchronized (this) {
			// The outgoing store is touched before the switch, and the default store's state is
			// then read under the same lock.
			currentStore.touch();
			currentStore = defaultStore;
			state = currentStore.load();
			if (state != null) {
				origUpdate = state.data();
			}
		}
		try {
			// Only an ExperimentConfig is republished, with its saved team and user; a null state
			// leaves origUpdate null, so state is never dereferenced.
			if (origUpdate instanceof ExperimentConfig) {
				publisher.queueStoreExperiments((ExperimentConfig) origUpdate, state.getTeamId(), state.getUserId(), true);
			}
		} catch (ClassCastException e) {
			throw e;
		}
		track(STRINGS[9], getChecksum(), new Object[]{null});
	}

	public void applyRemoteConfig(Map<Object, Object> results) {
		// A null result counts as failure and rolls back; a parse error is reported and leaves the
		// stores as they are.
		if (results == null) {
			rollback();
			return;
		}
		ExperimentConfig update = null;
		try {
			update = ExperimentConfig.fromJson(JsonUtils.toJson(results), context);
		} catch (JSONException e) {
			Logger.warn(TAG, STRINGS[7], e);
			context.getErrorReporter().report(ErrorCode.PARSE_FAILURE, e);
		}
		if (update != null) {
			applyConfig(update);
		}
	}

	synchronized void queueOrSend(
			ExperimentConfig configUpdate,
			String teamId,
			String userId,
			boolean isRefreshEvent,
			RequestData analyticsEvent,
			Set<Long> oldExperimentIds,
			TargetContext params) {

		// The new state carries the current session ID, which shouldReplace compares.
		final StoredState oldState = currentStore.load();
		final StoredState newState = new StoredState(
				appId,
				teamId,
				userId,
				context.scheduler().sessionId(),
				configUpdate,
				oldExperimentIds,
				Objects.newMarker());

		// Refreshes and replacing states run the observers and then UpdateTask; otherwise the
		// state is only saved into the current store and no observers run.
		if (isRefreshEvent || shouldReplace(oldState, newState)) {
			runInBackground(configUpdate, new UpdateTask(this, configUpdate.etag(), newState, configUpdate, analyticsEvent, oldExperimentIds, params));
		} else {
			currentStore.save(newState);
		}
	}

	/**
	 * Turns each variant into a JSON-backed map under its key, the shape deserializeVariants reads
	 * back.
	 */
	private static Map<String, Map<Object, Object>> serializeVariants(Map<String, ExperimentEvent> variants) throws JSONException {
		Map<String, Map<Object, Object>> result = new HashMap<>();

		for (Map.Entry<String, ExperimentEvent> e : variants.entrySet()) {
			result.put(e.getKey(), JsonUtils.toMap(e.getValue().toJson()));
		}
		return result;
	}

	private Map<String, ExperimentEvent> deserializeVariants(Map<String, Map<Object, Object>> variants) throws JSONException {
		Map<String, ExperimentEvent> result = new HashMap<>();

		for (Map.Entry<String, Map<Object, Object>> e : variants.entrySet()) {
			try {
				result.put(e.getKey(), ExperimentEvent.fromJson(JsonUtils.toJson(e.getValue()), context));
			}
			catch (ClassCastException cce) {
				throw new JSONException(cce.getMessage());
			}
		}
		return result;
	}

	private synchronized void restoreSnapshot(Map<Object, Object> state, Map<String, Map<Object, Object>> activeVariants, Map<String, Map<Object, Object>> prevVariants, Map<String, Long> experimentIds, Set<Long> appliedTests, Set<String> dependentKeys, List<Object> tests) {
		// Arguments follow the order in which saveSnapshot tracks them; on any parse failure the
		// existing snapshot is kept.
		try {
			snapshot = new ConfigSnapshot(
				StoredState.fromJson(JsonUtils.toJson(state), context),
				deserializeVariants(activeVariants),
				deserializeVariants(prevVariants),
				experimentIds,
				appliedTests,
				dependentKeys,
				ExposureRecord.listFromJson(JsonUtils.toJsonArray(tests)));
		}
		catch (JSONException je) {
			Logger.warn(TAG, STRINGS[17], je);
			context.getErrorReporter().report(ErrorCode.PARSE_FAILURE, je);
		}
		catch (ConfigParseException ie) {
			Logger.warn(TAG, STRINGS[16], ie);
			context.getErrorReporter().report(ErrorCode.PARSE_FAILURE, ie);
		}
	}

	private synchronized void saveSnapshot(StoredState state, Map<String, ExperimentEvent> activeVariants, Map<String, ExperimentEvent> prevVariants, Map<String, Long> experimentIds, Set<Long> appliedTests, Set<String> dependentKeys, List<ExposureRecord> tests) {
		// The snapshot is replaced before tracking, so a JSON failure only loses the tracked copy.
		snapshot = new ConfigSnapshot(
				state,
				activeVariants,
				prevVariants,
				experimentIds,
				appliedTests,
				dependentKeys,
				tests);

		try {
			track(STRINGS[1], getChecksum(), new Object[]{
				JsonUtils.toMap(state.toJson()),
				serializeVariants(activeVariants),
				serializeVariants(prevVariants),
				experimentIds,
				appliedTests,
				dependentKeys,
				JsonUtils.toList(ExposureRecord.listToJson(tests))});
		}
		catch (JSONException je) {
			Logger.warn(TAG, STRINGS[0], je);
			context.getErrorReporter().report(ErrorCode.PARSE_FAILURE, je);
		}
	}

	synchronized void processEvent(
		ExperimentConfig update,
		RequestData analyticsEvent,
		StoredState state,
		Set<Long> oldExperimentIds,
		TargetContext params) {
		// forwarders starts with the event's entries; participation entries the pipeline does not
		// claim as repeaters are appended later.
		final List<ConfigPair> forwarders = new ArrayList<>(analyticsEvent.getEntries());
		final Map<Long, ConfigPair> participation = analyticsEvent.getEntryMap();
		tracker.update(update.getTriggers(), params);
		// The tracker is updated first, so the targeting context sees the new flag values, the
		// sampled groups and this config's etag.
		final TargetContext targeting = params.withFlags(tracker.currentValues()).withGroups(sampler.sample()).withVersion(update.etag());
		final Map<Long, ConfigPair> repeaters = new HashMap<>();
		final Map<String, ExperimentEvent> variants = new HashMap<>();
		final Map<String, ExperimentEvent> prevVariants = new HashMap<>();
		final Map<String, Long> results = new HashMap<>();
		final Set<Long> appliedExperiments = new HashSet<>();
		final List<ExposureRecord> tests = new ArrayList<>();
		final ExposureCollector summary = ExposureCollector.create();

		boolean fallbackMode = false;
		// Failing any top-level targeting condition sets fallback mode, where only a test's
		// any-targets can select it; a null condition list passes.
		if (!allMatch(update.getTargetingConditions(), targeting)) {
			fallbackMode = true;
		}

		try {
			// With no prior experiment IDs, the simple pipeline fills prevVariants, results and
			// tests first, and the main pipeline then adds to the same results and tests.
			if (oldExperimentIds.isEmpty()) {
				buildSimplePipeline(
					update,
					prevVariants,
					results,
					tests,
					targeting,
					context);
			}
		}
		catch (ClassCastException ce) {
			throw ce;
		}
		final Set<String> dependentKeys = collectKeys(update, oldExperimentIds, targeting);
		buildPipeline(
				update,
				participation,
				repeaters,
				variants,
				appliedExperiments,
				results,
				tests,
				summary,
				oldExperimentIds,
				targeting,
				sdkKey,
				userId,
				context);

		for (TestDefinition test : update.getTests()) {
			// Example: with fallback on, a test whose all-targets match but whose any-targets do
			// not is skipped.
			if (anyMatches(test.getAnyTargets(), targeting) || (allMatch(test.getAllTargets(), targeting) && !fallbackMode)) {
				tests.add(test.toTestInfo());
			}
		}

		for (Map.Entry<Long, ConfigPair> e : participation.entrySet()) {
			if (!repeaters.containsKey(e.getKey())) {
				forwarders.add(e.getValue());
			}
		}

		// saveSnapshot runs before reportMetrics, so the checksum tracked there reflects the new
		// snapshot.
		this.exposureHandler.handle(summary.build());
		saveSnapshot(state, variants, prevVariants, results, appliedExperiments, dependentKeys, tests);
		reportMetrics(new RequestData(repeaters, forwarders, -1L));

		Logger.verbose(TAG, STRINGS[11] + dependentKeys);
		Logger.trace(TAG, STRINGS[10]);
	}

	private static boolean anyMatches(List<Condition> targets, TargetContext params) {
		// Null results count as no match, and an empty list gives false.
		for (Condition target : targets) {
			Boolean result = target.evaluate(params);
			if (result != null && result) return true;
		}
		return false;
	}

	private static boolean allMatch(List<Condition> targets, TargetContext params) {
		// A null or empty list passes, and a null result fails just like false.
		if (targets == null) return true;
		for (Condition target : targets) {
			Boolean result = target.evaluate(params);
			if (result == null || !result) {
				return false;
			}
		}
		return true;
	}

	private static Set<String> collectKeys(ExperimentConfig update, Set<Long> oldActiveExperiments, TargetContext targeting) {
		// Walks the config with an ID filter and a targeting source, both shared with the
		// collector, and returns the keys it gathers.
		KeyCollector collector = new KeyCollector();
		ExperimentIdFilter idFilter = new ExperimentIdFilter(oldActiveExperiments);
		collector.idFilter = idFilter;
		ConfigSource source = new ConfigSource(targeting);
		collector.source = source;
		KeyWalker visitor = new KeyWalker(collector);
		visitor.add(idFilter);
		visitor.add(source);
		update.accept(visitor);
		return collector.keys;
	}

	private static void buildPipeline(
			ExperimentConfig update,
			final Map<Long, ConfigPair> participation,
			final Map<Long, ConfigPair> repeaterConfig,
			final Map<String, ExperimentEvent> variants,
			final Set<Long> appliedTests,
			final Map<String, Long> results,
			final List<ExposureRecord> tests,
			final ExposureCollector summary,
			final Set<Long> oldActiveExperiments,
			final TargetContext params,
			final String sdkKey,
			final String userId,
			final ProxyConfig context) {

		final VariantRecorder reducer = new VariantRecorder(participation, repeaterConfig, appliedTests, variants, results, tests, context);
		final ReportingVisitor selector = new ReportingVisitor(null);
		final ParamsCollector summaryHandler = new ParamsCollector(summary);
		// Each visited item goes to the selector, then the recorder, then the summary collector.
		final ChainedHandler pipeline = new ChainedHandler(selector, new ChainedHandler(reducer, summaryHandler));
		final ConfigSource source = new ConfigSource(params);
		final ForwardingStage forwardingStage = new ForwardingStage();
		final FlagEvaluator evaluator = new FlagEvaluator();
		final ExperimentIdFilter idFilter = new ExperimentIdFilter(oldActiveExperiments);
		final ActiveTestCollector activeTests = new ActiveTestCollector();
		final ConfigWalker walker = new ConfigWalker(sdkKey, userId, pipeline);

		walker.add(source);
		walker.add(idFilter);
		walker.add(forwardingStage);
		walker.add(evaluator);
		walker.add(activeTests);

		// Cross-links between the stages of the walk
		evaluator.forwardingStage = forwardingStage;
		evaluator.source = source;
		evaluator.idFilter = idFilter;
		forwardingStage.walker = walker;
		ReportingVisitor.setSource(selector, source);
		ReportingVisitor.setSessionState(selector, idFilter);
		ReportingVisitor.setEvaluator(selector, evaluator);
		ParamsCollector.setEnabled(summaryHandler, evaluator);
		VariantRecorder.setVariantHolder(reducer, activeTests);
		VariantRecorder.setGate(reducer, evaluator);

		// The walk runs only here, so every link above must be set before this call.
		update.accept(walker);
	}

	private static void buildSimplePipeline(
			ExperimentConfig update,
			final Map<String, ExperimentEvent> variants,
			final Map<String, Long> results,
			final List<ExposureRecord> tests,
			final TargetContext params,
			final ProxyConfig context) {

		// The caller passes its prevVariants in as variants; an EmptyStage fills the tracker's
		// feature-stage slot and is also added to the walker.
		final ExperimentTracker reducer = new ExperimentTracker(variants, results, tests, context);
		final EmptyStage emptyStage = new EmptyStage();
		ExperimentTracker.setFeatureStage(reducer, emptyStage);
		final ConfigSource source = new ConfigSource(params);
		ExperimentTracker.setConfigSource(reducer, source);

		update.accept(new SimpleWalker(reducer).add(source).add(emptyStage));
	}

	private static boolean shouldReplace(StoredState oldState, StoredState newState) {
		// A state is replaced, and observers run, when none is stored, the new etag is higher, the
		// stored data is not an ExperimentConfig, or the team or session differs; e.g. stored etag
		// 7, new etag 7, same team and session gives false.
		if (oldState == null) {
			return true;
		}

		try {
			if (newState.data().etag() > oldState.data().etag()) {
				return true;
			}
		} catch (ClassCastException e) {
			throw e;
		}

		try {
			if (!(oldState.data() instanceof ExperimentConfig)) {
				return true;
			}
		} catch (ClassCastException e) {
			throw e;
		}

		try {
			if (!newState.getTeamId().equals(oldState.getTeamId())) {
				return true;
			}
		} catch (ClassCastException e) {
			throw e;
		}

		try {
			if (!newState.getSessionId().equals(oldState.getSessionId())) {
				return true;
			}
		} catch (ClassCastException e) {
			throw e;
		}

		return false;
	}

	public synchronized void addListener(ChangeListener listener) {
		changeListeners.add(listener);
	}

	private synchronized void reportMetrics(RequestData analyticsEvent) {
		// Metrics are posted to the DEFAULT queue to run later, while tracking happens now with
		// the current checksum.
		context.scheduler().post(QueueType.DEFAULT, new MetricsReportTask(this, analyticsEvent));
		track(STRINGS[8], getChecksum(), new Object[0]);
	}

	private void track(String name, long checksum, Object[] args) {
		// No-op when the recorder could not be built.
		if (bridge != null) {
			bridge.track(name, checksum, args);
		}
	}

	/**
	 * True when the applied tests or keys changed since the listeners were last told.
	 */
	synchronized boolean takeChange() {
		// Each call records the checksum, so a change is reported once and a repeat call with no
		// new change returns false.
		long checksum = getChecksum();
		boolean changed = checksum != reportedChecksum;
		reportedChecksum = checksum;
		return changed;
	}

	/**
	 * Drops a pushed config and goes back to the stored one.
	 */
	public void flush() {
		if (hasPendingChanges()) {
			rollback();
		}
	}

	/**
	 * Called once no work is in flight: a pushed config has held, so its failure count starts again and it is kept.
	 */
	public synchronized void processPending() {
		retryCount = 0;
		currentStore.commit();
	}

	/**
	 * Evaluates the config with the given variant forced; with exposure the override is kept in the caller's set.
	 */
	public synchronized void overrideVariant(ExperimentConfig config, String experimentId, String variantId, boolean exposure, RequestData analyticsEvent, Set<Long> overrides, TargetContext params) {
		// An unknown experiment or variant name gives null, so nothing is added and the config is
		// evaluated with the overrides alone.
		Long forced = findVariantId(config, experimentId, variantId);
		if (forced != null && exposure) {
			overrides.add(forced);
		}
		evaluateWith(config, forced, analyticsEvent, overrides, params);
	}

	/**
	 * Evaluates the config once with the given variant forced.
	 */
	public synchronized void selectVariant(ExperimentConfig config, String experimentId, String variantId, RequestData analyticsEvent, Set<Long> overrides, TargetContext params) {
		// Unlike overrideVariant, this never changes the caller's set.
		evaluateWith(config, findVariantId(config, experimentId, variantId), analyticsEvent, overrides, params);
	}

	private void evaluateWith(ExperimentConfig config, Long forced, RequestData analyticsEvent, Set<Long> overrides, TargetContext params) {
		// Nothing runs without a stored state, which processEvent needs.
		StoredState state = currentState();
		if (state == null) {
			return;
		}
		// A copy, so the forced ID reaches processEvent without changing the caller's set; any
		// non-empty set skips the simple pipeline there.
		Set<Long> ids = new HashSet<>(overrides);
		if (forced != null) {
			ids.add(forced);
		}
		processEvent(config, analyticsEvent, state, ids, params);
	}

	private static Long findVariantId(ExperimentConfig config, String experimentId, String variantId) {
		// The first variant matching both names wins.
		for (Variant variant : config.collectVariants()) {
			if (experimentId.equals(variant.getExperimentName()) && variantId.equals(variant.getVariantName())) {
				return variant.getId();
			}
		}
		return null;
	}

	private synchronized void scheduleFetch() {
		// Posts a DispatchTask for this manager on the DEFAULT queue.
		context.scheduler().post(QueueType.DEFAULT, new DispatchTask(this));
	}

	final synchronized boolean hasPendingChanges() {
		try {
			// Reference comparison: any store other than defaultStore counts as pending.
			return currentStore != defaultStore;
		}
		catch (ClassCastException ce) {
			throw ce;
		}
	}

	public synchronized StoredState currentState() {
		return currentStore.load();
	}

	public synchronized Set<Long> enrolledIds() {
		try {
			// An empty set when no snapshot exists yet.
			return snapshot != null ? snapshot.getAppliedTestIds() : Collections.<Long>emptySet();
		}
		catch (ClassCastException e) {
			throw e;
		}
	}

	public synchronized ConfigSnapshot snapshot() {
		// May be null before any snapshot is built, loaded or restored.
		return snapshot;
	}
}
