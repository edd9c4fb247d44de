/*
 * Appends JSON log entries to a file in the app's files directory, gated by
 * RuntimeFlags.fileLogging and a static enabled switch. initialize must supply the context and
 * ProxyConfig first, because writeJson does nothing without a context. After enable, each log
 * method builds a JSONObject and passes it to writeJson. On first use writeJson opens the file and
 * writes a session header, then writes the object pretty-printed, one numbered line per text line.
 * disable logs a closing stack trace, closes the file and stops logging. All state is static and
 * shared by every caller.
 */
package com.apptimize;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Appends JSON log entries, one line at a time, to a file in the app's files directory while enabled.
 */
public class FileLogger {

    private static final String TAG = FileLogger.class.getSimpleName();

    /**
     * Set only by initialize when file logging is on; writeJson skips every entry while this is
     * null.
     */
    private static Context context = null;
    private static boolean enabled = false;
    /**
     * Opened lazily by the first writeJson after enable and closed by disable; null means not yet
     * open or opening failed.
     */
    private static OutputStreamWriter writer = null;
    /**
     * Counts written lines, not entries, and is never reset, so numbering continues across disable
     * and re-enable.
     */
    private static int lineCounter = 0;
    /**
     * Taken from the worker's id each time the writer is opened; keeps its previous value (0 at
     * first) if that lookup throws.
     */
    private static int sessionId = 0;

    private static ProxyConfig core = null;

    private static final String[] strings;

    static {
        String[] encoded = {
                "", "", "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "", ""
        };
        strings = new String[encoded.length];
        for (int i = 0; i < encoded.length; i++) {
            strings[i] = decode(encoded[i]);
        }
    }

    // Decodes an XOR-masked string constant.
    private static String decode(final String text) {
        final char[] chars = text.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 91;
                    break;
                case 1:
                    key = 4;
                    break;
                case 2:
                    key = 73;
                    break;
                case 3:
                    key = 55;
                    break;
                default:
                    key = 54;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    public static void initialize(ProxyConfig core, Context context) {
        if(RuntimeFlags.fileLogging) {
            FileLogger.core = core;
            FileLogger.context = context;
        }
    }

    public static void enable() {
        enabled = true;
    }

    public static void disable() {
        // Logged before enabled is cleared, because every log method drops entries once enabled is
        // false.
        logStackTrace(strings[3]);
        enabled = false;
        if(writer != null) {
            try {
                writer.close();
            } catch (IOException ignored) { }
            // Nulling the writer makes the next writeJson after enable reopen the file in append
            // mode.
            writer = null;
        }
    }

    public static void logValue(final String key, final Object value) {
        if(RuntimeFlags.fileLogging) {
            if(enabled) {
                // A null value is logged as a fixed placeholder string, and values containing
                // either filtered substring are dropped entirely.
                final String str = (value == null ? strings[21] : value.toString());
                if(str.contains(strings[20]) || str.contains(strings[22]))
                    return;
                try {
                    writeJson("", new JSONObject().put(key, str));
                } catch (JSONException e) {
                    // If building the object fails, an empty object is still written, so the call
                    // leaves a line.
                    writeJson("", new JSONObject());
                }
            }
        }
    }

    public static void logValueWithStack(final String key, final Object value) {
        if(RuntimeFlags.fileLogging) {
            if(enabled) {
                final String str = (value == null ? strings[17] : value.toString());
                // Unlike logValue, only one substring filter applies here, and null gets its own
                // placeholder.
                if(str.contains(strings[18]))
                    return;
                try {
                    writeJson("", new JSONObject().put(key, str).put(strings[19], Arrays.toString(Thread.currentThread().getStackTrace())));
                } catch (JSONException e) {
                    writeJson("", new JSONObject());
                }
            }
        }
    }

    /**
     * Records a title with the current thread's stack trace; writeJson also uses it for the
     * session header, and disable uses it for the closing entry.
     */
    public static void logStackTrace(final String title) {
        if(RuntimeFlags.fileLogging) {
            if(enabled) {
                try {
                    writeJson("", new JSONObject().put(strings[4], title).put(strings[5], Arrays.toString(Thread.currentThread().getStackTrace())));
                } catch (JSONException e) {
                    writeJson("", new JSONObject());
                }
            }
        }
    }

    public static void logList(final String listType, final List<ExposureRecord> list) {
        final int flow = FlowControl.state;
        if(RuntimeFlags.fileLogging) {
            if(enabled) {
                try {
                    JSONArray array = new JSONArray();
                    // Only JSONException is caught, so a null list throws NullPointerException out
                    // of the method.
                    for(ExposureRecord rec : list) {
                        array.put(rec.toJson());
                        // When FlowControl.state was nonzero on entry, the loop stops after adding
                        // the first record.
                        if(flow != 0) {
                            break;
                        }
                    }
                    writeJson("", new JSONObject().put(strings[2], listType).put(strings[0], Arrays.toString(Thread.currentThread().getStackTrace())).put(strings[1], array));
                } catch (JSONException e) {
                    writeJson("", new JSONObject());
                }
            }
        }
    }

    /**
     * Synchronized on the class, so concurrent callers do not interleave lines and the writer is
     * opened only once; the lock is reentrant, which lets the logStackTrace call below come back
     * into this method.
     */
    public synchronized static void writeJson(final String prefix, final JSONObject jsonObject) {
        if(RuntimeFlags.fileLogging) {
            if (enabled && context != null) {
                if (writer == null) {
                    try {
                        final String path = context.getFilesDir().getAbsolutePath();

                        Logger.debug(TAG, strings[7] + path);
                        final File file = new File(path, strings[16]);
                        // Opens the file for appending rather than truncating, with the charset
                        // named by strings[10].
                        writer = new OutputStreamWriter(new FileOutputStream(file, true), strings[10]);
                        System.out.println(strings[15] + writer + strings[9] + file);
                        // This runs after the writer is assigned, so if it throws (for example
                        // when core was never set) the writer stays open and writing goes on with
                        // the old sessionId.
                        sessionId = core.getWorker().getId();

                        // Nested call: the writer is already non-null, so this header is written
                        // before the entry that triggered the open.
                        logStackTrace(strings[12] + sessionId);
                    } catch (Exception e) {
                        // If the file cannot be opened, writer stays null, this entry is lost, and
                        // the next call tries again.
                        Logger.error(TAG, strings[8], e);
                    }
                }
                if (writer != null) {
                    try {
                        // toString(4) pretty-prints with four-space indents, so one object spans
                        // several lines, split here on strings[14].
                        final String[] lines = jsonObject.toString(4).split(strings[14]);
                        for(int i = 0; i < lines.length; i++) {
                            // The prefix, sessionId and lineCounter run together with no
                            // separator, then strings[13] follows; an empty prefix, session 7 and
                            // counter 12 start the line with 712.
                            final String line = "" + prefix + sessionId + "" + lineCounter + strings[13] + lines[i];
                            lineCounter++;
                            if(writer != null) {
                                try {
                                    // Write and flush failures are swallowed, so a broken stream
                                    // loses lines silently while lineCounter keeps advancing.
                                    writer.write(line + "\n");
                                }catch(Exception e) {

                                }
                            }
                        }
                        try {
                            writer.flush();
                        }catch(Exception e) {

                        }
                    } catch (JSONException e) {
                        // Only serialization failures are reported, with the prefix and the object
                        // appended to the message.
                        Logger.error(TAG, strings[6] + prefix + strings[11] + jsonObject, e);
                    }
                }
            }
        }
    }

}
