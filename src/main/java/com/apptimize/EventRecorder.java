/*
 * Wraps a SyncCallbacks target and a table of methods looked up by name. invoke calls the named
 * method reflectively while holding the target's monitor, then returns the target's checksum. The
 * track and record methods forward values to a ServiceStateController under the fixed channel. A
 * thread-local holds the invocation in progress, so that when the controller deduplicates, a track
 * call on the same thread with the same method name and arguments is skipped. One method name is
 * answered with the checksum alone, without any reflective call.
 */
package com.apptimize;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Invokes named methods on a {@link SyncCallbacks} and forwards the resulting values
 * to a {@link ServiceStateController} under the configured channel.
 */
public class EventRecorder {
    private static final String logTag = EventRecorder.class.getSimpleName();

    private static final String[] strings;

    static {
        strings = new String[] { decode(""), decode(""), decode(""), decode("") };
    }

    private final SyncCallbacks target;
    private final ServiceStateController sender;
    private final String channel;
    /**
     * Unmodifiable view over a copy of the constructor's map, so later changes to the caller's map
     * do not show here.
     */
    private final Map<String, Method> methodsByName;

    /**
     * Set only while invoke runs a reflective call and cleared in its finally block, so on any
     * other thread, or between calls, it holds null.
     */
    private ThreadLocal<Invocation> currentCall = new ThreadLocal<Invocation>();

    // Reverses the XOR masking of a string literal.
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        int position = 0;
        while (position < chars.length) {
            int key;
            switch (position % 5) {
                case 0:
                    key = 30;
                    break;
                case 1:
                    key = 122;
                    break;
                case 2:
                    key = 115;
                    break;
                case 3:
                    key = 46;
                    break;
                default:
                    key = 94;
                    break;
            }
            chars[position] = (char) (chars[position] ^ key);
            position++;
        }
        return new String(chars).intern();
    }

    EventRecorder(SyncCallbacks target, ServiceStateController sender, String channel, Map<String, Method> methods) {
        this.target = target;
        this.sender = sender;
        this.channel = channel;
        this.methodsByName = Collections.unmodifiableMap(new HashMap<String, Method>(methods));
    }

    public SyncCallbacks getTarget() {
        return target;
    }

    public Method findMethod(String methodName) {
        return methodsByName.get(methodName);
    }

    public long invoke(String methodName, Object... params) {
        // This name returns the checksum under the target's lock, with no reflective call and no
        // currentCall entry.
        if (strings[1].equals(methodName)) {
            synchronized (target) {
                return target.getChecksum();
            }
        }
        final Method method = findMethod(methodName);
        // Recording the call before invoking lets track and trackWithParams on this thread
        // recognise the same call while it runs.
        currentCall.set(new Invocation(methodName, params));
        try {
            // Holding the target's lock across both the call and the checksum read stops another
            // thread's invoke from changing the target in between, so the checksum matches this
            // call.
            synchronized (target) {
                method.invoke(target, params);
                return target.getChecksum();
            }
        } catch (IllegalAccessException e) {
            Logger.error(logTag, strings[0], e);
        } catch (InvocationTargetException e) {
            Logger.error(logTag, strings[2], e);
        } finally {
            currentCall.set(null);
        }
        // Reached only after a reflection failure has been logged.
        return 0;
    }


    /**
     * Records a value with parameters, skipping the call that is currently
     * being invoked on this thread when the sender deduplicates.
     */
    public void trackWithParams(String methodName, long value, Object... params) {
        if (sender.isDeduplicating()) {
            Invocation current = currentCall.get();
            // Arguments are compared element by element with equals; for example, while
            // invoke("m", 1) runs, trackWithParams("m", v, 1) on that thread records nothing, but
            // trackWithParams("m", v, 2) is recorded.
            if (current != null && current.methodName.equals(methodName) && Arrays.equals(current.args, params)) {
                return;
            }
        }
        sender.recordWithParams(channel, methodName, value, params);
    }

    public void recordValue(long value) {
        // prepareRecord is called before the value goes through the same duplicate check as any
        // other trackWithParams call.
        sender.prepareRecord();
        trackWithParams(strings[3], value);
    }


    /**
     * Tracks a value with parameters, skipping the call that is currently
     * being invoked on this thread when the sender deduplicates.
     */
    public void track(String methodName, long value, Object... params) {
        if (sender.isDeduplicating()) {
            Invocation current = currentCall.get();
            if (current != null && current.methodName.equals(methodName) && Arrays.equals(current.args, params)) {
                return;
            }
        }
        sender.track(channel, methodName, value, params);
    }


    /**
     * Unlike track, this makes no duplicate check and passes no method name or parameters.
     */
    public void sendValue(long value) {
        sender.trackValue(channel, value);
    }


}
