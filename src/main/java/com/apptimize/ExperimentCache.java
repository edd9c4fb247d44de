/*
 * Decides, once per process at construction, whether the library should stay disabled, and holds
 * that decision for later calls. The constructor loads two stored records, reads and deletes any
 * cache file that writeFile left behind, and adds the current id from Maps.currentId() to a
 * persisted set whenever one of three startup checks fires. Id sets kept in preferences as JSON
 * arrays drive the excluded and disabled flags, and applyConfig refreshes them from a server JSON
 * object. writeFile and deleteFile manage the file for the next launch, logMessage reroutes
 * logging while disabled, and flushPending reports what startup found.
 */
package com.apptimize;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.os.StrictMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Scanner;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ExperimentCache {

  private static final String TAG = ExperimentCache.class.getSimpleName();

  /**
   * Filled once at class load. Each index's role shows only at its use site; for example
   * STRINGS[25] and STRINGS[26] are passed where a charset name is expected.
   */
  private static final String[] STRINGS = decode(new String[] {
      "", "", "", "", "", "", "", "", "", "",
      "", "", "", "", "", "", "", "", "", "",
      "", "", "", "", "", "", "", "", "", "",
      "", "", "", "", "", "", "", "", ""
  });

  private final Context appContext;
  private final boolean debugBuild;

  /**
   * Stays empty when no process was requested or the lookup failed. The key and file-name getters
   * then use their unsuffixed forms.
   */
  private String processName = "";

  /**
   * True when the current id is in the persisted set read from STRINGS[22]; isActive then returns
   * false.
   */
  private final boolean excluded;

  private final File cacheFile;

  /**
   * Non-null once startup has found a reason to disable: either the cache file's contents or one
   * of two STRINGS entries. flushPending reports it.
   */
  private String cachedValue = null;
  private boolean disabled = false;
  private boolean serverAllowed = false;

  /**
   * May be null when StorageUtils.loadExisting finds nothing; flushPending clears it after
   * reporting, so it is reported once per instance.
   */
  StorageHandle primaryRecord = null;
  StorageHandle secondaryRecord = null;

  // Decodes the XOR-encoded string table in place.
  private static String[] decode(String[] encoded)
  {
    // Each char is XORed with a key picked by position mod 5 from the cycle 20, 47, 27, 107, 67.
    // Position 7 gives 7 % 5 = 2, so it uses 27. Each result is interned.
    for (int index = 0; index < encoded.length; index++)
    {
      char[] chars = encoded[index].toCharArray();
      for (int position = 0; position < chars.length; position++)
      {
        int key;
        switch (position % 5)
        {
          case 0:
            key = 20;
            break;
          case 1:
            key = 47;
            break;
          case 2:
            key = 27;
            break;
          case 3:
            key = 107;
            break;
          default:
            key = 67;
            break;
        }
        chars[position] = (char) (chars[position] ^ key);
      }
      encoded[index] = new String(chars).intern();
    }
    return encoded;
  }

  public ExperimentCache(Context context, ProxyConfig environment, boolean specifiedProcess,
      boolean isDebugBuild) {
    boolean b = Apptimize.verbose;
    appContext = context.getApplicationContext();
    debugBuild = isDebugBuild;
    // Release builds without a requested process skip every storage step and start disabled.
    // cacheFile is left null on this path.
    if (!isDebugBuild && !specifiedProcess) {
      cacheFile = null;
      excluded = false;
      cachedValue = null;
      serverAllowed = false;
      disabled = true;
      return;
    }
    // Below API 14 the same disabled state is set, and a message is shown to the user.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    {
      cacheFile = null;
      excluded = false;
      cachedValue = null;
      serverAllowed = false;
      disabled = true;
      Apptimize.userMessage(STRINGS[13]);
      return;
    }
    if (specifiedProcess) {
      // Look up the name of the current process.
      try
      {
        // Matches the running processes by pid to find this process's name; any exception leaves
        // processName empty.
        int myPid = android.os.Process.myPid();
        Iterator iterator = ((ActivityManager) context.getSystemService(STRINGS[19])).getRunningAppProcesses()
            .iterator();
        while (iterator.hasNext())
        {
          ActivityManager.RunningAppProcessInfo info = (ActivityManager.RunningAppProcessInfo) iterator.next();
          if (info.pid == myPid)
          {
            processName = info.processName;
            if (!b) {
              break;
            }
            Logger.count++;
          }
          if (b) {
            break;
          }
        }
      }
      catch (Exception ignored)
      {
      }
    }
    primaryRecord = StorageUtils.loadExisting(context, environment, getPrimaryKey());
    if (primaryRecord != null) {
      Logger.trace(TAG, STRINGS[17] + primaryRecord.getDate().getTime() + " " + primaryRecord.getDate() + STRINGS[15] + primaryRecord.getDetails());
    }
    secondaryRecord = StorageUtils.loadOrCreate(context, environment, getSecondaryKey());
    if (secondaryRecord != null) {
      Logger.trace(TAG, STRINGS[18] + secondaryRecord.getDate().getTime() + " " + secondaryRecord.getDate());
    }
    // allowThreadDiskReads returns the previous policy, and the finally block restores it, so only
    // this file read is exempt from StrictMode disk checks.
    StrictMode.ThreadPolicy policy = StrictMode.allowThreadDiskReads();
    try
    {
      cacheFile = new File(context.getCacheDir(), getCacheFileName());
      cachedValue = readCacheFile();
    }
    finally
    {
      StrictMode.setThreadPolicy(policy);
    }
    // A file still present at startup was written by writeFile and not removed by deleteFile. The
    // id is recorded and the file deleted, so a later launch does not count it again.
    if (cachedValue != null)
    {
      saveSessionId();
      cacheFile.delete();
    }
    if ((primaryRecord != null) && (primaryRecord.getDetails() != null) && (primaryRecord.getDetails().length() > 0))
    {
      // When the first element of the split details equals STRINGS[14], a fixed reason is cached
      // and the id is recorded.
      String[] arrayOfString = primaryRecord.getDetails().split("");
      if ((arrayOfString.length > 0) && (arrayOfString[0].equals(STRINGS[14]))) {
        cachedValue = STRINGS[20];
        saveSessionId();
      }
    }
    // Applies only if nothing above set a reason: the primary date falls less than 60000 ms after
    // the secondary date. For example, a secondary at 1,000,000 and a primary at 1,050,000 gives
    // 1,050,000 < 1,060,000, so the id is recorded.
    if ((cachedValue == null) && (primaryRecord != null) && (secondaryRecord != null) && (primaryRecord.getDate().getTime() < 60000L + secondaryRecord.getDate().getTime()))
    {
      cachedValue = STRINGS[16];
      saveSessionId();
    }
    Set set = loadStringSet(STRINGS[22]);
    excluded = set.contains(Maps.currentId());
    Logger.trace(TAG, STRINGS[12] + excluded + STRINGS[21] + set);
    serverAllowed = loadStringSet(STRINGS[11]).contains(Maps.currentId());
    // disabled here mirrors only the STRINGS[11] set; a cached reason alone does not set it.
    disabled = serverAllowed;
  }

  /**
   * Returns the first token delimited by STRINGS[23]. Any exception, including an empty file with
   * no token, yields null, and the scanner is closed in every case.
   */
  public String readCacheFile()
  {
    if (!cacheFile.exists()) {
      return null;
    }
    Scanner scanner = null;
    try
    {
      scanner = new Scanner(cacheFile, STRINGS[25]);
      return scanner.useDelimiter(STRINGS[23]).next();
    }
    catch (Exception e)
    {
      Logger.trace(TAG, STRINGS[24] + e);
      return null;
    }
    finally
    {
      if (scanner != null) {
        scanner.close();
      }
    }
  }

  /**
   * Logs cachedValue, so callers set it first. The id goes into a HashSet loaded from STRINGS[0],
   * so a repeated id is stored once, and the set is written under STRINGS[2] as a JSON array.
   */
  private void saveSessionId()
  {
    String session = Maps.currentId();
    Logger.notice(TAG, STRINGS[1] + cachedValue);

    Set<String> set = loadStringSet(STRINGS[0]);

    set.add(session);
    storeValue(STRINGS[2], new JSONArray(set).toString());
  }

  /**
   * The finally block runs even if storing the STRINGS[35] set fails, so the STRINGS[36] check
   * always happens. shutDown is called only on the transition from enabled to disabled; a repeat
   * config finds disabled already true and skips it.
   */
  public void applyConfig(JSONObject jsonObject)
  {
    Set set = parseStringSet(jsonObject, STRINGS[36]);
    try
    {
      Set set2 = parseStringSet(jsonObject, STRINGS[35]);
      storeValue(STRINGS[34], new JSONArray(set2).toString());
      return;
    }
    finally
    {
      if (set.contains(Maps.currentId())) {
        boolean wasEnabled = true;
        synchronized (this)
        {
          if (disabled) {
            wasEnabled = false;
          }
          disabled = true;
          serverAllowed = true;
        }
        if (wasEnabled) {
          Apptimize.shutDown();
        }
      }
    }
  }

  /**
   * With an empty processName this yields STRINGS[7] plus the id; otherwise it yields STRINGS[8],
   * the process name, then the id.
   */
  private String getCacheFileName()
  {
    if (processName.equals("")) {
      return STRINGS[7] + Maps.currentId();
    }
    return STRINGS[8] + processName + "" + Maps.currentId();
  }

  private String getPrimaryKey()
  {
    if (processName.equals("")) {
      return STRINGS[28];
    }
    return STRINGS[27] + processName;
  }

  private String getSecondaryKey()
  {
    if (processName.equals("")) {
      return STRINGS[38];
    }
    return STRINGS[37] + processName;
  }

  public synchronized boolean getDisabled()
  {
    return disabled;
  }

  public String getFilePath(Context context)
  {
    return StorageUtils.getFile(context, getPrimaryKey()).getAbsolutePath();
  }

  public synchronized void setDisabled(boolean disabled)
  {
    this.disabled = disabled;
  }

  /**
   * Returns false while enabled, leaving the caller to log normally. While disabled, the text gets
   * a prefix chosen by cause: the server id list first, then a debug build, then the fallback.
   * Without the verbose flag, only the matching level's logger is called.
   */
  public boolean logMessage(ApptimizeOptions.LogLevel level, String tag, String text)
  {
    boolean b = Apptimize.verbose;
    if (!getDisabled()) {
      return false;
    }
    String prefix;
    if (serverAllowed && !b) {
      prefix = STRINGS[33] + Maps.currentId() + STRINGS[31];
    } else if (debugBuild && !b) {
      prefix = STRINGS[30];
    } else {
      prefix = STRINGS[32];
    }
    String message = prefix + text;
    // Falls through to the following levels while Apptimize.verbose is set.
    switch (level)
    {
      case VERBOSE:
        Logger.verbose(tag, message);
        if (!b) {
          return true;
        }
      case DEBUG:
        Logger.debug(tag, message);
        if (!b) {
          return true;
        }
      case INFO:
        Logger.info(tag, message);
        if (!b) {
          return true;
        }
      case WARNING:
        Logger.warning(tag, message);
        if (!b) {
          return true;
        }
      case ERROR:
        Logger.error(tag, message);
        return true;
      default:
        return true;
    }
  }

  /**
   * Returns false on any IOException, including a failed close, which overrides the earlier true.
   */
  public synchronized boolean writeFile(String contents)
  {
    StrictMode.ThreadPolicy policy = StrictMode.allowThreadDiskWrites();
    FileOutputStream outputStream = null;

    try
    {
      outputStream = new FileOutputStream(cacheFile);
      byte[] bytes = contents.getBytes(STRINGS[26]);
      outputStream.write(bytes, 0, bytes.length);
      outputStream.flush();

      return true;
    }
    catch (IOException e)
    {
      return false;
    }
    finally
    {
      if (outputStream != null) {
        try
        {
          outputStream.close();
        }
        catch (IOException ignored)
        {
          return false;
        }
      }
      StrictMode.setThreadPolicy(policy);
    }
  }

  /**
   * Removes the file so the next construction does not treat it as left over.
   */
  public synchronized void deleteFile()
  {
    StrictMode.ThreadPolicy policy = StrictMode.allowThreadDiskWrites();
    try
    {
      cacheFile.delete();
    }
    finally
    {
      StrictMode.setThreadPolicy(policy);
    }
  }

  /**
   * Both the exclusion set and the disabled flag must be clear.
   */
  public synchronized boolean isActive()
  {
    return (!excluded) && (!disabled);
  }

  /**
   * A missing key gives an empty set. Malformed JSON is logged, and whatever was collected before
   * the error is returned.
   */
  private synchronized Set<String> loadStringSet(String key)
  {
    boolean b = Apptimize.verbose;
    Set set = new HashSet();

    String str = PreferencesOwner.getInstance().getString(appContext, key, null);
    if (str != null)
    {
      try
      {
        JSONArray jsonArray = new JSONArray(str);

        for (int j = 0; ; j++)
        {
          if (j == jsonArray.length()) {
            return set;
          }
          set.add(jsonArray.getString(j));
          if (b) {
            break;
          }
        }
      }
      catch (JSONException e)
      {
        Logger.exception(TAG, STRINGS[29], e);
      }
    }
    return set;
  }

  private synchronized void storeValue(String key, String value)
  {
    PreferencesOwner.getInstance().putString(appContext, key, value);
  }

  /**
   * A missing or non-array key gives an empty set; entries whose getString throws are logged and
   * skipped.
   */
  private static Set<String> parseStringSet(JSONObject jsonObject, String key)
  {
    boolean b = Apptimize.verbose;
    Set set = new HashSet();
    JSONArray array = jsonObject.optJSONArray(key);
    if (array != null)
    {
      for (int j = 0; j != array.length(); j++)
      {
        try
        {
          set.add(array.getString(j));
        }
        catch (JSONException e)
        {
          Logger.exception(TAG, STRINGS[3], e);
        }
        if (b) {
          break;
        }
      }
    }
    return set;
  }

  /**
   * A prior record is reported with its details only when those are non-empty. A non-empty cached
   * reason is reported next; unless the verbose flag is set, the method returns there and skips
   * the exclusion report.
   */
  public void flushPending(ProxyConfig environment)
  {
    if (primaryRecord != null)
    {
      HashMap hashMap = new HashMap();
      if ((primaryRecord.getDetails() != null) && (primaryRecord.getDetails().length() > 0)) {
        hashMap.put(STRINGS[9], primaryRecord.getDetails());
      }
      environment.getErrorReporter().report(ErrorCode.PRIOR_RECORD, hashMap);
      primaryRecord = null;
    }
    if ((cachedValue != null) && (cachedValue.length() != 0))
    {
      HashMap hashMap = new HashMap();
      hashMap.put(STRINGS[10], cachedValue);
      environment.getErrorReporter().report(ErrorCode.DISABLED, hashMap);
      if (!Apptimize.verbose) {
        return;
      }
    }
    if (excluded) {
      environment.getErrorReporter().report(ErrorCode.DISABLED);
    }
  }

  /**
   * Lists the files directory, treating null as empty. Files whose names start with any of the
   * three prefixes are passed to StorageUtils.loadExisting, and the returned handles are
   * discarded.
   */
  public static void resendStaleFiles(Context context, ProxyConfig environment)
  {
    boolean b = Apptimize.verbose;
    File[] files = StorageUtils.getFilesDir(context).listFiles();
    if ((files != null) && (files.length > 0))
    {
      int j = files.length;
      for (int k = 0; k < j; k++)
      {
        File localFile = files[k];
        if ((localFile.getName().startsWith(STRINGS[5]))
          || (localFile.getName().startsWith(STRINGS[6]))
          || (localFile.getName().startsWith(STRINGS[4]))) {
          StorageUtils.loadExisting(context, environment, localFile.getName());
        }
        if (b) {
          break;
        }
      }
    }
  }
}
