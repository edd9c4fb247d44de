/*
 * Holds the services one SDK instance needs and forwards event tracking, attribute, user-id and
 * listener calls to the experiment store. Attribute changes also notify the event reporter when
 * one is present. Test variants are run by reflection: the method name comes from a stored
 * experiment end event, and a baseline run is the fallback whenever no usable method is found.
 * Variable values are returned only after their stored type and string checks pass. Static helpers
 * check configuration Properties against the key set and value maps built in the static
 * initializer, which runs at class load before any method can read the strings table.
 */
package com.apptimize;

import android.content.Context;
import android.os.StrictMode;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

public class ApptimizeCore
{
    /**
     * Public and not final, so other code can reassign it after the static initializer sets it.
     */
    public static String defaultAttributeKey;
    /**
     * Keys accepted by validateProperties; any other key makes validation throw.
     */
    static final Set<String> allowedPropertyKeys;
    /**
     * Maps a configured value to the value lookupMappedValue returns; unmodifiable, so lookups are
     * its only use.
     */
    static final Map<String, String> environmentMap;
    static final Map<String, String> regionMap;
    static final Map<String, String> modeMap;
    /**
     * Log tag shared by every message this class writes.
     */
    private static final String tag = ApptimizeCore.class.getSimpleName();
    private final Context context;
    private final String appKey;
    private final ApptimizeOptions options;
    private final Properties properties;
    private final ProxyConfig environment;

    /**
     * Target of nearly every instance method; the constructor takes it as given with no null
     * check.
     */
    private final ExperimentManager experimentStore;
    private final EventReporter reporter;
    
    /**
     * Run before secondaryInitializer by runInitializers.
     */
    private final Initializer primaryInitializer;
    private final Initializer secondaryInitializer;

    // Strings are kept encoded and decoded once when the class is loaded
    private static final String[] strings;

    /**
     * Fills strings before the key set and maps, though all of them use only the two decoding
     * helpers and not the table.
     */
    static
    {
        String[] encodedStrings = {
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", ""
        };
        // Same length as the encoded table, so each strings[i] lines up with encodedStrings[i].
        strings = new String[encodedStrings.length];
        for (int index = 0; index < encodedStrings.length; index++)
        {
            // Each entry goes through toDecodableChars first, because a one-character entry needs
            // its extra mask removed before the positional mask.
            strings[index] = decodeChars(toDecodableChars(encodedStrings[index]));
        }

        defaultAttributeKey = decodeChars(toDecodableChars(""));

        // Ten entries go into a HashSet, so any that decode to the same text collapse into one
        // key.
        String[] encodedKeys = { "", "", "", "", "", "", "", "", "", "" };
        Set<String> keys = new HashSet<String>();
        for (String encodedKey : encodedKeys)
        {
            keys.add(decodeChars(toDecodableChars(encodedKey)));
        }
        allowedPropertyKeys = Collections.unmodifiableSet(keys);

        // Each pair is decoded the same way as the strings table; see decodeMap for how duplicate
        // keys are handled.
        environmentMap = decodeMap(new String[][] { { "", "" }, { "", "" } });
        regionMap = decodeMap(new String[][] { { "", "" }, { "", "" } });
        modeMap = decodeMap(new String[][] { { "", "" }, { "", "" } });
    }

    /**
     * Only stores references; nothing is initialized until initialize is called.
     */
    public ApptimizeCore(ExperimentManager experimentStore,
                         EventReporter reporter,
                         ProxyConfig environment,
                         Context context,
                         String appKey,
                         Initializer primaryInitializer,
                         Initializer secondaryInitializer,
                         ApptimizeOptions options,
                         Properties properties)
    {
        this.experimentStore = experimentStore;
        this.reporter = reporter;
        this.environment = environment;
        this.context = context;
        this.appKey = appKey;
        this.primaryInitializer = primaryInitializer;
        this.secondaryInitializer = secondaryInitializer;
        this.options = options;
        this.properties = properties;
    }
    
    /**
     * Returns any RuntimeException from the test instead of throwing it, so the caller decides
     * whether to rethrow. A missing experiment, or one that is not an end event, leaves
     * experimentEndEvent null, so invokeTestMethod runs its default method name.
     */
    public RuntimeException runTest(String testName, ApptimizeTest test)
    {
        ExperimentEndEvent experimentEndEvent = null;
        
        try
        {
            // Builds the store key from testName; getVariable uses a key from VariableAccessor
            // instead.
            String testKey = EventBase.create(strings[7], null, testName);
            ExperimentEvent result = experimentStore.findExperiment(testKey);
            
            if (result == null)
            {
                Logger.info(tag, strings[3] + testName + strings[5]);
            }
            else
            if (!(result instanceof ExperimentEndEvent))
            {
                Logger.debug(tag, strings[2] + testName + strings[4]);
            }
            else
            {
                experimentEndEvent = (ExperimentEndEvent)result;
            }
        }
        catch (Exception ex)
        {
            // A failed lookup skips reflection entirely and runs baseline directly; only a
            // RuntimeException from baseline is returned, otherwise null.
            Logger.debug(tag, strings[6], ex);
            
            try
            {
                test.baseline();
            }
            catch (RuntimeException ex2)
            {
                return ex2;
            }
            
            return null;
        }
        
        return invokeTestMethod(test, experimentEndEvent, testName, experimentStore);
    }
    
    /**
     * Picks a public no-argument method, checks it, optionally marks the run, invokes it and maps
     * every outcome to null or a RuntimeException. Each failure to find or qualify a method falls
     * back to test.baseline().
     */
    public static RuntimeException invokeTestMethod(ApptimizeTest test,
                                                    ExperimentEndEvent experimentEndEvent,
                                                    String testName,
                                                    ExperimentManager experimentStore)
    {
        // Default method used when no end event names one.
        String methodName = strings[61];
        
        try
        {
            if (experimentEndEvent != null)
            {
                methodName = experimentEndEvent.getMethodName();
            }
            
            Method method = null;
            
            try
            {
                // getMethod finds only public methods, including inherited ones, that take no
                // parameters.
                method = test.getClass().getMethod(methodName);
            }
            catch (NoSuchMethodException ex)
            {
                // A single retry with a rewritten name is tried, chosen by which substring the
                // name contains. In the second case the warning reports the rewritten name instead
                // of the original.
                String fixedMethodName = null;
                String warningMethodName = methodName;
                
                if (methodName.contains(strings[43]))
                {
                    fixedMethodName = methodName.replace(strings[58], strings[66]);
                }
                else
                if (methodName.contains(strings[57]))
                {
                    fixedMethodName = methodName.replace(strings[62], strings[68]);
                    warningMethodName = fixedMethodName;
                }
                
                if (fixedMethodName != null)
                {
                    try
                    {
                        method = test.getClass().getMethod(fixedMethodName);
                        methodName = fixedMethodName;
                    }
                    catch (NoSuchMethodException ex2)
                    {
                        method = null;
                    }
                }
                
                // Both the original and rewritten lookups failed. An exception thrown by baseline
                // here reaches the outer catch and is returned.
                if (method == null)
                {
                    Logger.warn(tag, strings[50] + warningMethodName + strings[49] + testName + strings[48]);
                    methodName = strings[71];
                    test.baseline();

                    return null;
                }
            }
            
            if (experimentEndEvent != null)
            {
                Logger.debug(tag, strings[67] + testName + strings[46] + methodName + strings[45]);
            }
            
            // Only run methods whose declared exceptions are all runtime exceptions
            
            Class<?>[] exceptions = method.getExceptionTypes();
            
            // Any declared checked exception disqualifies the method, even if it never throws,
            // because invoke could then surface a checked cause.
            for (Class<?> exception : exceptions)
            {
                if (!RuntimeException.class.isAssignableFrom(exception))
                {
                    Logger.warn(tag, strings[59] + methodName + strings[65] + testName + strings[69]);
                    methodName = strings[64];
                    test.baseline();

                    return null;
                }
            }
            
            // Record the run if there is an experiment and a store
            
            if ((experimentEndEvent != null) && (experimentStore != null))
            {
                // Runs only after the method has qualified. runNamedTest always supplies an end
                // event, so its runs are marked whenever a store is passed.
                experimentStore.markRun(EventBase.create(strings[47], null, testName));
            }
            
            try
            {
                method.invoke(test);
                
                return null;
            }
            catch (IllegalAccessException ex)
            {
                Logger.error(tag, strings[54] + methodName + strings[40] + testName + strings[51], ex);
                methodName = strings[55];
                test.baseline();

                return null;
            }
            catch (InvocationTargetException ex)
            {
                // Checked causes are logged and swallowed and the caller gets null.
                // RuntimeException causes are unwrapped and returned so the caller sees the test's
                // own exception.
                if (!(ex.getCause() instanceof RuntimeException))
                {
                    Logger.error(tag, strings[44] + methodName + strings[52] + testName + strings[60], ex);
                    
                    return null;
                }
                
                Logger.error(tag, strings[41] + methodName + strings[42] + testName + strings[56], ex);
                
                return (RuntimeException)ex.getCause();
            }
        }
        catch (RuntimeException ex)
        {
            // Catches RuntimeExceptions from reflection lookups and from the baseline fallbacks
            // above; Errors still propagate.
            Logger.error(tag, strings[53] + methodName + strings[70] + testName + strings[63], ex);
            
            return ex;
        }

    }
    
    public ExperimentManager getExperimentStore()
    {
        return experimentStore;
    }
    
    public EventReporter getReporter()
    {
        return reporter;
    }
    
    public ServiceStateController getRuntimeState()
    {
        return environment.getServiceState();
    }
    
    public void trackEvent(String event)
    {
        experimentStore.logEvent(event);
    }
    
    public void trackEventValue(String event, double value)
    {
        experimentStore.logMetric(event, value);
    }
    
    public void setNumericAttribute(String name, double value)
    {
        experimentStore.setMetric(name, value);
    }

    /**
     * A null properties map throws NullPointerException from the HashMap copy constructor before
     * the store is reached.
     */
    public void trackEventWithProperties(final String name, final EventType category, final Map<String, Object> properties)
    {
        // Pass a copy of the caller's map
        HashMap<String, Object> propertyMap = new HashMap<String, Object>(properties);
        experimentStore.logEventWithProperties(name, category, propertyMap);
    }
    
    /**
     * Every mismatch returns the var's default: a missing entry (logged only), a stored type that
     * differs from the expected type, a non-variant event, or a different string value. The last
     * three also report INVALID_VARIABLE. The cast to T is unchecked, so a wrong stored value type
     * fails only where the caller uses the result.
     */
    public <T> T getVariable(ApptimizeVar<T> var)
    {
        T defaultValue = (T) VariableAccessor.getDefault(var);
        
        String varKey = VariableAccessor.getName(var);
        ExperimentEvent event = experimentStore.findExperiment(varKey);
        if (event == null)
        {
            Logger.info(tag, strings[24] + EventBase.describe(varKey) + strings[32]);
            
            return defaultValue;
        }
        
        // The event key is compared as the variable's type marker, not as its name.
        if (!event.getKey().equals(VariableAccessor.getExpectedType(var)))
        {
            Logger.warn(tag,
                        strings[26] + EventBase.describe(varKey) + strings[28] + event.getKey() + strings[34]);
            environment.getErrorReporter().report(ErrorCode.INVALID_VARIABLE);
            
            return defaultValue;
        }
        
        // The string check runs only when the var has an expected string; otherwise any event of
        // the right type passes.
        String varStringDefault = VariableAccessor.getExpectedString(var);
        if (varStringDefault != null)
        {
            if (!(event instanceof ExperimentVariantEvent))
            {
                Logger.warn(tag,
                            strings[23] + EventBase.describe(varKey) + strings[33]);
                environment.getErrorReporter().report(ErrorCode.INVALID_VARIABLE);
                
                return defaultValue;
            }
            
            String varString = ((ExperimentVariantEvent)event).getStringValue();
            
            if (!varStringDefault.equals(varString))
            {
                Logger.warn(tag,
                            strings[31] + EventBase.describe(varKey) + strings[30] + varString + strings[27]);
                environment.getErrorReporter().report(ErrorCode.INVALID_VARIABLE);
                
                return defaultValue;
            }
        }
        
        // Marked only after every check passes, and before the disabled check, so a disabled
        // variable still counts as run while returning its default.
        experimentStore.markRun(varKey);
        
        T value = null;
        
        if (event.isDisabled())
        {
            value = defaultValue;
        }
        else
        {
            value = (T) event.getValue();
        }
        
        Logger.debug(tag, strings[29] + EventBase.describe(varKey) + strings[25] + value + "");
        
        return value;
    }
    
    /**
     * The store is updated first so the reporter's notification sees the new value.
     */
    public void setAttribute(String customAttributeKey, Object customAttributeValue)
    {
        experimentStore.setAttribute(customAttributeKey, customAttributeValue);

        // This local shadows the field; the null check lets an instance built without a reporter
        // still store attributes.
        EventReporter reporter = getReporter();
        if (null != reporter) reporter.notifyAttributesChanged();
    }
    
    public void putScopedAttribute(AttributeType scope, String customAttributeKey, Object customAttributeValue)
    {
        experimentStore.setAttributeForType(scope, customAttributeKey, customAttributeValue);

        EventReporter reporter = getReporter();
        if (null != reporter) reporter.notifyAttributesChanged();
    }

    public void putScopedAttributes(AttributeType scope, Map<String, Object> customAttributes)
    {
        experimentStore.applyAttributes(scope, customAttributes);

        EventReporter reporter = getReporter();
        if (null != reporter) reporter.notifyAttributesChanged();
    }

    public void clearScopedAttribute(AttributeType scope)
    {
        experimentStore.clearType(scope);

        EventReporter reporter = getReporter();
        if (null != reporter) reporter.notifyAttributesChanged();
    }
    
    public Map<String, Object> getScopedAttributes(AttributeType scope)
    {
        return experimentStore.getAttributesByType(scope);
    }
    
    public Map<String, ApptimizeTestInfo> getTestInfos()
    {
        return experimentStore.getTestInfo();
    }
    
    public Map<Long, Map<String, Object>> getTimedEvents()
    {
        return experimentStore.getAssignments();
    }
    
    /**
     * Persisted through the context before the store is told, so the stored id is written even if
     * the store call fails.
     */
    public void setUserId(String userId)
    {
        AppUtils.storeUserId(context, userId);
        experimentStore.setUserId(userId);
    }
    
    public String getUserId()
    {
        return experimentStore.getUserId();
    }
    
    public String getInstallId()
    {
        return experimentStore.getAppId();
    }
    
    public void addRunListener(Apptimize.OnExperimentRunListener listener)
    {
        experimentStore.setRunListener(listener);
    }
    
    public void addProcessedListener(Apptimize.OnExperimentsProcessedListener listener)
    {
        experimentStore.addProcessedListener(listener);
    }
    
    public void removeProcessedListener(Apptimize.OnExperimentsProcessedListener listener)
    {
        experimentStore.removeProcessedListener(listener);
    }
    
    /**
     * Stops at the first bad key, so keys enumerated before it have already been trimmed. A value
     * that is not a String reads as null and is rejected like an unknown key.
     */
    public static void validateProperties(Properties properties)
    {
        for (Enumeration<?> e = properties.propertyNames(); e.hasMoreElements(); )
        {
            String key = (String)e.nextElement();
            String value = properties.getProperty(key);
            if ((value == null) || !allowedPropertyKeys.contains(key))
            {
                throw new InvalidConfigException(strings[38] + key);
            }
            
            // Normalize the property (trim whitespace)
            properties.setProperty(key, value.trim());
        }
    }
    
    /**
     * A value under the direct key is returned as written, with no map check. Otherwise the mapped
     * lookup applies and may throw for an unknown value.
     */
    public static String getEnvironment(Properties properties)
    {
        if (properties.containsKey(strings[12]))
        {
            return properties.getProperty(strings[14]);
        }
        
        return lookupMappedValue(properties,
                                 strings[13],
                                 environmentMap);
    }
    
    /**
     * Same two-step rule as getEnvironment, using the region keys and regionMap.
     */
    public static String getRegion(Properties properties)
    {
        if (properties.containsKey(strings[17]))
        {
            return properties.getProperty(strings[15]);
        }
        
        return lookupMappedValue(properties,
                                 strings[16],
                                 regionMap);
    }
    
    /**
     * Same two-step rule as getEnvironment, using the mode keys and modeMap.
     */
    public static String getMode(Properties properties)
    {
        if (properties.containsKey(strings[22]))
        {
            return properties.getProperty(strings[21]);
        }
        
        return lookupMappedValue(properties,
                                 strings[20],
                                 modeMap);
    }
    
    /**
     * Returns null when the key is absent. A present value must be an exact map key, so untrimmed
     * text matches only after validateProperties has trimmed it. For example, a value missing from
     * the map throws with both the key and the value in the message.
     */
    private static String lookupMappedValue(Properties properties, String key, Map<String, String> map)
    {
        if (properties.containsKey(key))
        {
            String value = properties.getProperty(key);
            if (!map.containsKey(value))
            {
                throw new InvalidConfigException(strings[1] + key + strings[0] + value);
            }
            
            return map.get(value);
        }
        
        return null;
    }
    
    /**
     * Returns null whenever no region resolves, even if an interval is set, and getRegion can
     * itself throw. For example, "500" or "-1" is raised to 3000 with a notice, "10000" is
     * returned unchanged, and "10s" throws InvalidConfigException.
     */
    public static Long getRefreshInterval(Properties properties)
    {
        if (getRegion(properties) == null)
        {
            return null;
        }
        
        String refreshIntervalMS = properties.getProperty(strings[10]);
        if (refreshIntervalMS != null)
        {
            try
            {
                Long intervalMS = Long.parseLong(refreshIntervalMS);
                if (intervalMS == null)
                {
                    return null;
                }
                
                // 3000 ms is the floor for any parsed value.
                if (intervalMS < 3000L)
                {
                    intervalMS = 3000L;
                    
                    Logger.notice(tag, strings[9]);
                }
                
                return intervalMS;
            }
            catch (NumberFormatException ex)
            {
                throw new InvalidConfigException(strings[8]);
            }
        }
        
        return null;
    }
    
    /**
     * Same rules as getRefreshInterval, with its own property key and messages: null without a
     * region, raised to at least 3000 ms, and a non-numeric value throws.
     */
    public static Long getUploadInterval(Properties properties)
    {
        if (getRegion(properties) == null)
        {
            return null;
        }
        
        String uploadIntervalMS = properties.getProperty(strings[37]);
        if (uploadIntervalMS != null)
        {
            try
            {
                Long intervalMS = Long.parseLong(uploadIntervalMS);
                if (intervalMS == null)
                {
                    return null;
                }
                
                if (intervalMS < 3000L)
                {
                    intervalMS = 3000L;
                    
                    Logger.notice(tag, strings[35]);
                }
                
                return intervalMS;
            }
            catch (NumberFormatException ex)
            {
                throw new InvalidConfigException(strings[36]);
            }
        }
        
        return null;
    }
    
    /**
     * Three states: null when unset, true only for "true" in any letter case, and false for any
     * other text.
     */
    public static Boolean getDebugMode(Properties properties)
    {
        String debugEnabled = properties.getProperty(strings[39]);
        if (debugEnabled != null)
        {
            return Boolean.valueOf(debugEnabled);
        }
        else
        {
            return null;
        }
    }
    
    /**
     * Raw value or null, with no validation.
     */
    public static String getStringOption(Properties properties)
    {
        return properties.getProperty(strings[19]);
    }
    
    /**
     * Unlike getDebugMode, an absent value gives false rather than null.
     */
    public static boolean isPersistent(Properties properties)
    {
        String enabledString = properties.getProperty(strings[18]);
        if (enabledString != null)
        {
            return Boolean.valueOf(enabledString);
        }
        else
        {
            return false;
        }
    }
    
    /**
     * Same parsing as isPersistent on a separate key: only "true" in any case enables it.
     */
    public static boolean isRollbackEnabled(Properties properties)
    {
        String enabledString = properties.getProperty(strings[11]);
        if (enabledString != null)
        {
            return Boolean.valueOf(enabledString);
        }
        else
        {
            return false;
        }
    }
    
    public void initialize()
    {
        initializeComponents(primaryInitializer, secondaryInitializer, this.context, this.environment);
    }
    
    /**
     * Order matters: both initializers run before the context is registered, stale files are
     * resent, and session info is set. If an initializer throws, none of the later steps run.
     */
    public static void initializeComponents(Initializer primaryInitializer,
                                            Initializer secondaryInitializer,
                                            Context context,
                                            ProxyConfig environment)
    {
        runInitializers(primaryInitializer, secondaryInitializer);
        
        ContextRegistry.getInstance().register(context);

        ExperimentCache.resendStaleFiles(context, environment);
        
        Objects.setSessionInfo(AppContextInfo.forContext(context));
    }
    
    /**
     * Primary runs before secondary; if primary throws, secondary is skipped, and the finally
     * block still restores the previous thread policy returned by allowThreadDiskWrites.
     */
    public static void runInitializers(Initializer primaryInitializer, Initializer secondaryInitializer)
    {
        // Allow disk writes while the initializers run
        StrictMode.ThreadPolicy oldPolicy = StrictMode.allowThreadDiskWrites();
        try
        {
            primaryInitializer.getComponent().initialize();
            secondaryInitializer.getComponent().initialize();
        }
        finally
        {
            StrictMode.setThreadPolicy(oldPolicy);
        }
    }
    
    public Context getContext()
    {
        return context;
    }
    
    public String getAppKey()
    {
        return appKey;
    }
    
    public ApptimizeOptions getOptions()
    {
        return options;
    }
    
    public Properties getProperties()
    {
        return properties;
    }

    /**
     * Skips the store lookup by building an end event from the given names, so the named method
     * runs even if the store holds no such experiment.
     */
    public RuntimeException runNamedTest(ApptimizeTest test, String testName, String methodName)
    {
        return invokeTestMethod(test, new ExperimentEndEvent(testName, methodName, false, null, null), testName, experimentStore);
    }

    /**
     * The first element of each pair is the key and the second the value; a later pair with the
     * same decoded key replaces the earlier one. The result is unmodifiable.
     */
    private static Map<String, String> decodeMap(String[][] encodedPairs)
    {
        Map<String, String> map = new HashMap<String, String>();
        for (String[] pair : encodedPairs)
        {
            String key = decodeChars(toDecodableChars(pair[0]));
            String value = decodeChars(toDecodableChars(pair[1]));
            map.put(key, value);
        }
        return Collections.unmodifiableMap(map);
    }

    // Single-character strings carry an extra mask on their only character
    private static char[] toDecodableChars(String text)
    {
        // For a one-character string, decodeChars then applies mask 32 at index 0, so that
        // character is XORed with 0x5b ^ 0x20 = 0x7b overall.
        char[] chars = text.toCharArray();
        if (chars.length == 1)
        {
            chars[0] ^= 0x5b;
        }
        return chars;
    }

    /**
     * XORs each character with one of five keys chosen by position modulo 5; for example, index 7
     * gives 7 % 5 = 2, key 94. XOR undoes itself, so the same pass both masks and unmasks. The
     * passed array is changed in place.
     */
    private static String decodeChars(char[] chars)
    {
        for (int index = 0; index < chars.length; index++)
        {
            int key;
            switch (index % 5)
            {
                case 0:
                    key = 32;
                    break;
                case 1:
                    key = 98;
                    break;
                case 2:
                    key = 94;
                    break;
                case 3:
                    key = 40;
                    break;
                default:
                    key = 91;
                    break;
            }
            chars[index] = (char)(chars[index] ^ key);
        }
        // intern makes equal decoded texts share one String instance.
        return new String(chars).intern();
    }

}
