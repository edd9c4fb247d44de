/*
 * Turns error reports into nested JSON objects and puts each one in a bounded buffer of 100
 * entries. It then sends a separately built copy to the ReportListener, if one is set. report does
 * both steps while holding the one lock that also guards the listener field, so setListener,
 * clearListener, report and flushCache never interleave. With no listener, a report only reaches
 * the buffer, and flushCache pushes every buffered entry once a listener exists.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

public final class JsonLogger {
    /**
     * Lookup table read by index for JSON keys, fixed values and log messages, filled once by the
     * static block before any method runs.
     */
    private static final String[] STRINGS;

    static {
        String[] encoded = {"", "", "", "", "", "", "", "", "", "", "", "", ""};
        String[] decoded = new String[encoded.length];
        for (int index = 0; index < encoded.length; index++) {
            char[] chars = encoded[index].toCharArray();
            int pos = 0;
            // Every character is XORed with a repeating five-step key
            while (pos < chars.length) {
                int key;
                switch (pos % 5) {
                    case 0:
                        key = 38;
                        break;
                    case 1:
                        key = 21;
                        break;
                    case 2:
                        key = 124;
                        break;
                    case 3:
                        key = 98;
                        break;
                    default:
                        key = 58;
                        break;
                }
                chars[pos] = (char) (chars[pos] ^ key);
                pos++;
            }
            decoded[index] = new String(chars).intern();
        }
        STRINGS = decoded;
    }

    public static final String tag = JsonLogger.class.getSimpleName();

    private static ReportListener listener;  // Protected by lock

    private static final Object lock = new Object();
    /**
     * Holds at most 100 built reports, which buildAndCache adds whether or not a listener is set.
     */
    private static final BoundedBuffer<JSONObject> cache = new BoundedBuffer<JSONObject>(100);

    public static void setListener(ReportListener listener) {
        synchronized (lock) {
            JsonLogger.listener = listener;
        }
    }

    public static void clearListener() {
        synchronized (lock) {
            JsonLogger.listener = null;
        }
    }

    /**
     * Build json for our error report
     *
     * @param level             Severity of this issue
     * @param localizedMessage  Canned text representation of the issue that occurred
     * @param message           Optional dynamic content to be included in the log
     * @param throwable         Exception associated with this issue, if applicable
     */
    private static JSONObject buildJson(String level, String localizedMessage, String message,
                                        Throwable throwable) throws JSONException {
        // The inner object gets a fixed field, the current epoch time in milliseconds, the level
        // and the canned text, and then the optional parts only when they are non-null.
        JSONObject json = new JSONObject();
        json.put(STRINGS[1], STRINGS[9]);
        json.put(STRINGS[5], System.currentTimeMillis());
        json.put(STRINGS[0], level);
        json.put(STRINGS[10], localizedMessage);
        if (message != null) {
            json.put(STRINGS[7], message);
        }
        if (throwable != null) {
            // Class name and exception message are joined with a fixed separator; getCanonicalName
            // returns null for anonymous or local classes, which concatenation renders as the text
            // null.
            json.put(STRINGS[8], throwable.getClass().getCanonicalName() +
                    STRINGS[4] +
                    throwable.getMessage());
        }

        // The inner object is wrapped in an outer object that adds one fixed key/value pair beside
        // it.
        JSONObject result = new JSONObject();
        result.put(STRINGS[6], STRINGS[3]);
        result.put(STRINGS[2], json);
        return result;
    }

    private static JSONObject buildAndCache(String level, String localizedMessage, String message,
                                            Throwable throwable) {
        try {
            JSONObject json = buildJson(level, localizedMessage, message, throwable);
            cache.add(json);
            return json;
        } catch (JSONException e) {
            // On failure the error is logged and null is returned; report ignores this result, so
            // the send attempt still goes ahead.
            Logger.error(tag, STRINGS[12], e);
            return null;
        }
    }

    private static boolean sendToListener(String level, String localizedMessage, String message,
                                          Throwable throwable) {
        // The listener is read under the lock; report already holds that lock, which Java's
        // reentrant monitors allow.
        ReportListener current = null;
        synchronized (lock) {
            current = listener;
        }
        if (current == null) return false;

        try {
            // A fresh object is built here instead of the cached one being reused, so the sent
            // copy can carry a later timestamp than the buffered copy.
            current.send(buildJson(level, localizedMessage, message, throwable));
            return true;
        } catch (JSONException e) {
            Logger.error(tag, STRINGS[11], e);
            return false;
        }
    }

    public static boolean report(String level, String localizedMessage, String message,
                                 Throwable throwable) {
        synchronized (lock) {
            // First cache the json so we can send it later if we fail to send it now
            buildAndCache(level, localizedMessage, message, throwable);
            // Returns true only when a listener was set and the JSON was built without error.
            return sendToListener(level, localizedMessage, message, throwable);
        }
    }

    /**
     * Send all cached messages to the listener, if one is set.
     */
    public static void flushCache() {
        synchronized (lock) {
            if (listener == null) return;

            for (JSONObject item : cache.items()) {
                listener.send(item);
            }
        }
    }
}
