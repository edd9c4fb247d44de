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
	static final String TAG;
	private Bridge bridge;

	private final String sdkKey;
	private final String appId;
	private final SdkContext context;
	private ConfigSnapshot snapshot;
	private final List<SyncObserver> observers;

	private int retryCount = 0;
	private final StateStore defaultStore;
	private final StateStore pendingStore;
	StateStore currentStore;

	private final Publisher publisher;
	private final Counter counter;
	private final Tracker tracker;
	private Sampler sampler;

	private String userId;

	List<ChangeListener> changeListeners = new CopyOnWriteArrayList<>();

	private static final String[] STRINGS;

	static {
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
			if (length <= 1) {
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
		SyncSource construction,
		SyncSource activation,
		List<SyncObserver> observers,
		Publisher publisher,
		Counter counter,
		Tracker tracker,
		String sdkKey,
		String userId,
		String appKey,
		SdkContext context,
		Sampler sampler) {
		this.currentStore = defaultStore;
		this.defaultStore = defaultStore;
		this.source = construction;
		this.observers = observers;
		this.publisher = publisher;
		this.counter = counter;
		this.tracker = tracker;
		this.sdkKey = sdkKey;
		this.appId = appKey;
		this.context = context;
		this.sampler = sampler;

		setUserId(userId);

		SdkLog.info(TAG, STRINGS[4]);
		pendingStore = new StateStore(activation, context, true);
		if (pendingStore.getState() != null) {
			currentStore = pendingStore;
			pendingStore.touch();
		}

		try {
			Bridge connected = new BridgeBuilder(this)
				.register(STRINGS[2], ConfigManager.class.getDeclaredMethod("", Map.class, Map.class, Map.class, Map.class, Set.class, Set.class, List.class))
				.register(STRINGS[3], ConfigManager.class.getDeclaredMethod(""))
				.register(STRINGS[5], ConfigManager.class.getDeclaredMethod("", Map.class))
				.build(context.config());

			this.bridge = connected;
		} catch (NoSuchMethodException thrown) {
			SdkLog.error(TAG, STRINGS[6], thrown);
		}

		setUserId(userId);
	}

	@Override
	public synchronized long getChecksum() {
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
	public void onStart() {
	}

	@Override
	public void onStop() {
	}

	@Override
	public void onReset() {
	}

	public synchronized void queueEvent(ConfigUpdate configUpdate, String teamId, String userId, final AnalyticsEvent analyticsEvent, Set<Long> oldExperimentIds, TargetingContext params) {
		boolean orig;
		try {
			orig = !hasPendingChanges();
		}
		catch (ClassCastException ce) {
			throw ce;
		}
		if (orig) {
			queueOrSend(configUpdate, teamId, userId, false, analyticsEvent, oldExperimentIds, params);
		} else {
			StoredState state = new StoredState(
					appId,
					teamId,
					userId,
					context.scheduler().sessionId(),
					configUpdate,
					oldExperimentIds,
					Objects.newMarker());

			defaultStore.setState(state);
		}
	}

	public synchronized void refresh(final AnalyticsEvent analyticsEvent, final Set<Long> oldExperimentIds, TargetingContext params, final Runnable runnable) {
		StoredState state = currentStore.getState();
		if (state != null) {
			final ConfigPayload checkin = state.getPayload();
			if (checkin instanceof ConfigUpdate) {
				runInForeground(checkin, new RefreshTask(this, checkin, analyticsEvent, state, oldExperimentIds, params, runnable));
			}
			else {
				StrictMode.ThreadPolicy policy = StrictMode.allowThreadDiskWrites();
				try {
					snapshot = SnapshotLoader.load(source.read(), context);
				} finally {
					StrictMode.setThreadPolicy(policy);
				}
				runInForeground(checkin, new FinishTask(this, runnable));
			}
		}
		else {
			SdkLog.debug(TAG, STRINGS[15]);
			runnable.run();
		}
	}

	private synchronized void processIfNewer(
		ConfigPayload update,
		AnalyticsEvent analyticsEvent,
		StoredState origStore,
		Set<Long> oldExperimentIds,
		TargetingContext params) {
		StoredState current = getCurrentState();
		try {
			if (current == null || current.getPayload().getVersion() <= update.getVersion()) {
				processEvent((ConfigUpdate) update, analyticsEvent, origStore, oldExperimentIds, params);
			}
		}
		catch (ClassCastException ce) {
			throw ce;
		}
	}

	private SyncSource source;

	public void setUserId(String userId) {
		this.userId = userId;
	}

	static Runnable createTask(
			final ConfigPayload update,
			ListNode<SyncObserver> syncActions,
			final Runnable completion) {
		return new ObserverChainTask(syncActions, completion, update);
	}

	private static Runnable createStepTask(
		final ConfigPayload update,
		ListNode<SyncObserver> syncActions,
		final Runnable completion) {
		return new ObserverStepTask(syncActions, completion, update);
	}

	private void runInBackground(final ConfigPayload update, final Runnable completion) {
		createTask(update, ListNode.fromList(observers), completion).run();
	}

	private void runInForeground(final ConfigPayload update, final Runnable completion) {
		createStepTask(update, ListNode.fromList(observers), completion).run();
	}

	/**
	 * Counts calls while a pending state is active: the first touches the current store,
	 * the second rolls back to the default store.
	 */
	void handleFailure() {
		try {
			if (!context.config().isRollbackEnabled()) {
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
		if (++retryCount == 2) {
			rollback();
		} else if (retryCount == 1) {
			currentStore.touch();
		}
	}

	public void sendEvent(final ConfigUpdate update) {
		synchronized (this) {
			retryCount = 0;
			SdkLog.info(TAG, STRINGS[12]);
			currentStore = pendingStore;
			currentStore.touch();
			currentStore.commit();
		}

		publisher.queueStoreExperiments(update, "", null, true);

		try {
			bridge.track(STRINGS[14], getChecksum(), new Object[]{JsonUtil.toMap(update.toJson())});
		}
		catch (JSONException je) {
			SdkLog.warn(TAG, STRINGS[13], je);
			context.errors().report(ErrorType.PARSE_FAILURE, je);
		}
	}

	public void rollback() {
		ConfigPayload origUpdate = null;
		StoredState state;
		synchronized (this) {
			currentStore.touch();
			currentStore = defaultStore;
			state = currentStore.getState();
			if (state != null) {
				origUpdate = state.getPayload();
			}
		}
		try {
			if (origUpdate instanceof ConfigUpdate) {
				publisher.queueStoreExperiments((ConfigUpdate) origUpdate, state.getTeamId(), state.getUserId(), true);
			}
		} catch (ClassCastException e) {
			throw e;
		}
		bridge.track(STRINGS[9], getChecksum(), new Object[]{null});
	}

	public void applyRemoteConfig(Map<Object, Object> results) {
		if (results == null) {
			rollback();
			return;
		}
		ConfigUpdate update = null;
		try {
			update = ConfigUpdate.fromJson(JsonUtil.toJson(results), context);
		} catch (JSONException e) {
			SdkLog.warn(TAG, STRINGS[7], e);
			context.errors().report(ErrorType.PARSE_FAILURE, e);
		}
		if (update != null) {
			sendEvent(update);
		}
	}

	synchronized void queueOrSend(
			ConfigUpdate configUpdate,
			String teamId,
			String userId,
			boolean isRefreshEvent,
			AnalyticsEvent analyticsEvent,
			Set<Long> oldExperimentIds,
			TargetingContext params) {

		final StoredState oldState = currentStore.getState();
		final StoredState newState = new StoredState(
				appId,
				teamId,
				userId,
				context.scheduler().sessionId(),
				configUpdate,
				oldExperimentIds,
				Objects.newMarker());

		if (isRefreshEvent || shouldReplace(oldState, newState)) {
			final int checksum = configUpdate.getVersion();
			runInBackground(configUpdate, new UpdateTask(this, checksum, newState, configUpdate, analyticsEvent, oldExperimentIds, params));
		} else {
			currentStore.setState(newState);
		}
	}

	private static Map<String, Map<Object, Object>> serializeVariants(Map<String, Variant> variants) throws JSONException {
		Map<String, Map<Object, Object>> result = new HashMap<>();

		for (Map.Entry<String, Variant> e : variants.entrySet()) {
			result.put(e.getKey(), JsonUtil.toMap(e.getValue().toJson()));
		}
		return result;
	}

	private Map<String, Variant> deserializeVariants(Map<String, Map<Object, Object>> variants) throws JSONException {
		Map<String, Variant> result = new HashMap<>();

		for (Map.Entry<String, Map<Object, Object>> e : variants.entrySet()) {
			try {
				result.put(e.getKey(), (Variant) VariantParser.parse(JsonUtil.toJson(e.getValue()), context));
			}
			catch (ClassCastException cce) {
				throw new JSONException(cce.getMessage());
			}
		}
		return result;
	}

	private synchronized void restoreSnapshot(Map<Object, Object> checkin, Map<String, Map<Object, Object>> activeVariants, Map<String, Map<Object, Object>> prevVariants, Map<String, Long> resultCounts, Set<Long> appliedTests, Set<String> dependentKeys, List<Object> tests) {
		try {
			snapshot = new ConfigSnapshot(
				StoredState.fromJson(JsonUtil.toJson(checkin), context),
				deserializeVariants(activeVariants),
				deserializeVariants(prevVariants),
				resultCounts,
				appliedTests,
				dependentKeys,
				TestInfo.listFromJson(JsonUtil.toJsonArray(tests)));
		}
		catch (JSONException je) {
			SdkLog.warn(TAG, STRINGS[17], je);
			context.errors().report(ErrorType.PARSE_FAILURE, je);
		}
		catch (ConfigFormatException ie) {
			SdkLog.warn(TAG, STRINGS[16], ie);
			context.errors().report(ErrorType.PARSE_FAILURE, ie);
		}
	}

	private synchronized void saveSnapshot(StoredState checkin, Map<String, Variant> activeVariants, Map<String, Variant> prevVariants, Map<String, Long> resultCounts, Set<Long> appliedTests, Set<String> dependentKeys, List<TestInfo> tests) {
		snapshot = new ConfigSnapshot(
				checkin,
				activeVariants,
				prevVariants,
				resultCounts,
				appliedTests,
				dependentKeys,
				tests);

		try {
			bridge.track(STRINGS[1], getChecksum(), new Object[]{
				JsonUtil.toMap(checkin.toJson()),
				serializeVariants(activeVariants),
				serializeVariants(prevVariants),
				resultCounts,
				appliedTests,
				dependentKeys,
				JsonUtil.toList(TestInfo.listToJson(tests))});
		}
		catch (JSONException je) {
			SdkLog.warn(TAG, STRINGS[0], je);
			context.errors().report(ErrorType.PARSE_FAILURE, je);
		}
	}

	private synchronized void processEvent(
		ConfigUpdate update,
		AnalyticsEvent analyticsEvent,
		StoredState origStore,
		Set<Long> oldExperimentIds,
		TargetingContext params) {
		final List<AnalyticsEntry> forwarders = new ArrayList<>(analyticsEvent.getEntries());
		final Map<Long, AnalyticsEntry> participation = analyticsEvent.getEntryMap();
		tracker.update(update.getTrackingRules(), params);
		final TargetingContext p = params.withValues(tracker.currentValues()).withSample(sampler.sample()).withVersion(update.getVersion());
		final Map<Long, AnalyticsEntry> repeaters = new HashMap<>();
		final Map<String, Variant> variants = new HashMap<>();
		final Map<String, Variant> prevVariants = new HashMap<>();
		final Map<String, Long> results = new HashMap<>();
		final Set<Long> appliedExperiments = new HashSet<>();
		final List<TestInfo> tests = new ArrayList<>();
		final Summary summary = Summary.create();

		boolean fallbackMode = false;
		if (!allMatch(update.getTargets(), p)) {
			fallbackMode = true;
		}

		try {
			if (oldExperimentIds.isEmpty()) {
				buildSimplePipeline(
					update,
					prevVariants,
					results,
					tests,
					p,
					context);
			}
		}
		catch (ClassCastException ce) {
			throw ce;
		}
		final Set<String> dependentKeys = collectKeys(update, oldExperimentIds, p);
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
				p,
				sdkKey,
				userId,
				context);

		for (TestDefinition test : update.getTests()) {
			if (anyMatches(test.getAnyTargets(), p) || (allMatch(test.getAllTargets(), p) && !fallbackMode)) {
				tests.add(test.toTestInfo());
			}
		}

		for (Map.Entry<Long, AnalyticsEntry> e : participation.entrySet()) {
			if (!repeaters.containsKey(e.getKey())) {
				forwarders.add(e.getValue());
			}
		}

		this.counter.record(summary.result());
		saveSnapshot(origStore, variants, prevVariants, results, appliedExperiments, dependentKeys, tests);
		reportMetrics(new AnalyticsEvent(repeaters, forwarders, -1L));

		SdkLog.verbose(TAG, STRINGS[11] + dependentKeys);
		SdkLog.trace(TAG, STRINGS[10]);
	}

	private static boolean anyMatches(List<TargetRule> targets, TargetingContext params) {
		for (TargetRule target : targets) {
			Boolean result = target.evaluate(params);
			if (result != null && result) return true;
		}
		return false;
	}

	private static boolean allMatch(List<TargetRule> targets, TargetingContext params) {
		if (targets == null) return true;
		for (TargetRule target : targets) {
			Boolean result = target.evaluate(params);
			if (result == null || !result) {
				return false;
			}
		}
		return true;
	}

	private static Set<String> collectKeys(ConfigUpdate update, Set<Long> oldActiveExperiments, TargetingContext p) {
		KeyCollector collector = new KeyCollector();
		ExperimentIdFilter idFilter = new ExperimentIdFilter(oldActiveExperiments);
		collector.idFilter = idFilter;
		ConfigSource source = new ConfigSource(p);
		collector.source = source;
		KeyWalker visitor = new KeyWalker(collector);
		visitor.add(idFilter);
		visitor.add(source);
		update.accept(visitor);
		return collector.keys;
	}

	private static void buildPipeline(
			ConfigUpdate update,
			final Map<Long, AnalyticsEntry> participation,
			final Map<Long, AnalyticsEntry> repeaterConfig,
			final Map<String, Variant> variants,
			final Set<Long> appliedTests,
			final Map<String, Long> results,
			final List<TestInfo> tests,
			final Summary summary,
			final Set<Long> oldActiveExperiments,
			final TargetingContext params,
			final String sdkKey,
			final String userId,
			final SdkContext context) {

		final ResultReducer reducer = new ResultReducer(participation, repeaterConfig, appliedTests, variants, results, tests, context);
		final SelectionHandler selector = new SelectionHandler(null);
		final SummaryHandler summaryHandler = new SummaryHandler(summary);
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
		selector.source = source;
		selector.idFilter = idFilter;
		selector.evaluator = evaluator;
		summaryHandler.evaluator = evaluator;
		reducer.activeTests = activeTests;
		reducer.evaluator = evaluator;

		update.accept(walker);
	}

	private static void buildSimplePipeline(
			ConfigUpdate update,
			final Map<String, Variant> variants,
			final Map<String, Long> results,
			final List<TestInfo> tests,
			final TargetingContext params,
			final SdkContext context) {

		final SimpleResultReducer reducer = new SimpleResultReducer(variants, results, tests, context);
		final EmptyStage emptyStage = new EmptyStage();
		reducer.emptyStage = emptyStage;
		final ConfigSource source = new ConfigSource(params);
		reducer.source = source;

		update.accept(new SimpleWalker(reducer).add(source).add(emptyStage));
	}

	private static boolean shouldReplace(StoredState oldStore, StoredState newStore) {
		if (oldStore == null) {
			return true;
		}

		try {
			if (newStore.getPayload().getVersion() > oldStore.getPayload().getVersion()) {
				return true;
			}
		} catch (ClassCastException e) {
			throw e;
		}

		try {
			if (!(oldStore.getPayload() instanceof ConfigUpdate)) {
				return true;
			}
		} catch (ClassCastException e) {
			throw e;
		}

		try {
			if (!newStore.getTeamId().equals(oldStore.getTeamId())) {
				return true;
			}
		} catch (ClassCastException e) {
			throw e;
		}

		try {
			if (!newStore.getSessionId().equals(oldStore.getSessionId())) {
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

	private synchronized void reportMetrics(AnalyticsEvent analyticsEvent) {
		context.scheduler().post(QueueType.DEFAULT, new MetricsReportTask(this, analyticsEvent));
		bridge.track(STRINGS[8], getChecksum(), new Object[0]);
	}

	private synchronized void scheduleFetch() {
		context.scheduler().post(QueueType.DEFAULT, new DispatchTask(this));
	}

	final synchronized boolean hasPendingChanges() {
		try {
			return currentStore != defaultStore;
		}
		catch (ClassCastException ce) {
			throw ce;
		}
	}

	public synchronized StoredState getCurrentState() {
		return currentStore.getState();
	}

	public synchronized Set<Long> getActiveIds() {
		try {
			return snapshot != null ? snapshot.getAppliedTestIds() : Collections.<Long>emptySet();
		}
		catch (ClassCastException e) {
			throw e;
		}
	}

	public synchronized ConfigSnapshot getSnapshot() {
		return snapshot;
	}
}
