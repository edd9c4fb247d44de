/*
 * Gathers static helpers that inspect the host app, its process and the device, and that read or
 * store identifiers in shared preferences through PreferencesOwner. Preference keys, log messages,
 * JSON keys and comparison tokens all come from lookupStrings, which the static initializer fills
 * by XOR-decoding an encoded array before setting the fields derived from it. Two results are
 * cached in static fields after their first computation: the signature check and the CPU ABI,
 * which the ABI predicates all reuse through getCpuAbi. Each method here that catches
 * NameNotFoundException logs it and returns a fallback value instead of failing.
 */
package com.apptimize;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.content.pm.Signature;
import android.os.Build;
import android.os.Looper;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONException;
import org.json.JSONObject;

public class AppUtils {
  /**
   * Tag passed to every Logger call here; set in the static initializer to the simple class name.
   */
  public static final String TAG;

  /**
   * Decoded lookup table shared by all methods; entries are read by fixed index, so adding or
   * reordering entries in the encoded array shifts every use.
   */
  private static final String[] lookupStrings;

  /**
   * Tokens that a signing certificate's subject name must all yield for checkSignatures to accept
   * it; built from entries 44 to 46 of lookupStrings.
   */
  private static final Set<String> expectedCertTokens;

  /**
   * Cached result of checkSignatures; null means not yet computed, and it is only written inside
   * the synchronized isSignatureValid.
   */
  private static Boolean signatureValid;
  /**
   * Cached ABI; null until getCpuAbi first runs.
   */
  private static String cpuAbi;

  public static String getStoredString(Context context, ProxyConfig proxyConfig) {
    final Context appContext = context.getApplicationContext();
    final AtomicReference<String> storedString = new AtomicReference<>(null);
    try {
      // Reads the install id from preferences; when it is absent, the same AtomicReference is
      // handed to StoredStringTask through PreferencesOwner.execute, so the value returned is
      // whatever the reference holds once execute returns, possibly still null.
      storedString.set(PreferencesOwner.getInstance().getString(appContext, lookupStrings[29], null));
      if (storedString.get() == null) {
        PreferencesOwner.getInstance().execute(appContext, new StoredStringTask(storedString));
      }
    } catch (ClassCastException ex) {
      throw ex;
    }
    return storedString.get();
  }

  /**
   * Exposes the install-id preference key so other classes read the same slot that getStoredString
   * uses.
   */
  static String installIdKey() {
    return lookupStrings[29];
  }

  static String userIdKey() {
    return lookupStrings[22];
  }

  /**
   * Returns null when nothing has been stored under the key that userIdKey returns.
   */
  public static String getUserId(Context context) {
    return PreferencesOwner.getInstance().getString(context, lookupStrings[22], null);
  }

  public static void storeUserId(Context context, String userId) {
    // This method names no key itself; the write goes through PreferencesOwner.execute with a
    // StoreSettingTask that carries the id.
    PreferencesOwner.getInstance().execute(context, new StoreSettingTask(userId));
  }

  public static boolean isOnMainThread() {
    try {
      // Compares looper identities; myLooper is null on a thread without a looper, so such threads
      // report false.
      return Looper.getMainLooper() == Looper.myLooper();
    } catch (ClassCastException ex) {
      throw ex;
    }
  }

  public static boolean isActivityFocused(Context context) {
    Activity activity = findActivity(context);
    try {
      // False both when no activity is found and when the found activity lacks window focus.
      return activity != null && activity.hasWindowFocus();
    } catch (ClassCastException ex) {
      throw ex;
    }
  }

  public static Activity findActivity(Context context) {
    boolean h = Apptimize.verbose;
    try {
      // Resolution order is the context itself, then one level of ContextWrapper unwrapping;
      // deeper wrapper chains fall through to reflection.
      if (context instanceof Activity) {
        return (Activity) context;
      }
      if (context instanceof ContextWrapper) {
        Context baseContext = ((ContextWrapper) context).getBaseContext();
        if ((baseContext instanceof Activity)) {
          return (Activity) baseContext;
        }
      }

      try {
        // Fall back to reflection: return the activity of the first record whose flag field is not set
        Class cls = Class.forName(lookupStrings[34]);

        // Invokes a public static no-arg method on the looked-up class to obtain the instance
        // whose private record map is read next.
        Object activityThread = cls.getMethod(lookupStrings[38]).invoke(null);

        Field activityRecordsField = cls.getDeclaredField(lookupStrings[40]);
        activityRecordsField.setAccessible(true);
        Object activityRecords = activityRecordsField.get(activityThread);
        if (activityRecords == null) {
          return null;
        }
        // The field holds a Map; only its values are walked, and the first record whose boolean
        // field reads false supplies the returned activity.
        for (Object activityRecord : ((Map<Object, Object>) activityRecords).values()) {
          Class activityRecordClass = activityRecord.getClass();
          Field pausedField = activityRecordClass.getDeclaredField(lookupStrings[37]);
          pausedField.setAccessible(true);
          if (!pausedField.getBoolean(activityRecord)) {
            Field activityField = activityRecordClass.getDeclaredField(lookupStrings[43]);
            activityField.setAccessible(true);
            return (Activity) activityField.get(activityRecord);
          }
          if (h) {
            break;
          }
        }
      } catch (ClassNotFoundException e) {
        // Every reflective failure is logged at debug level and falls through to return null, so
        // callers must handle a null activity.
        Logger.debug(TAG, lookupStrings[35], e);
      } catch (IllegalAccessException e) {
        Logger.debug(TAG, lookupStrings[36], e);
      } catch (InvocationTargetException e) {
        Logger.debug(TAG, lookupStrings[41], e);
      } catch (NoSuchFieldException e) {
        Logger.debug(TAG, lookupStrings[33], e);
      } catch (NoSuchMethodException e) {
        Logger.debug(TAG, lookupStrings[39], e);
      } catch (ClassCastException e) {
        Logger.debug(TAG, lookupStrings[42], e);
      }

      return null;
    } catch (ClassCastException ex) {
      throw ex;
    }
  }

  /**
   * Synchronized so the check is computed once; the outcome, true or false, then stays fixed for
   * the process even if later calls pass a different proxyConfig.
   */
  public static synchronized boolean isSignatureValid(Context context, ProxyConfig proxyConfig) {
    try {
      if (signatureValid == null) {
        signatureValid = checkSignatures(context, proxyConfig);
      }
    } catch (ClassCastException ex) {
      throw ex;
    }

    return signatureValid;
  }

  private static boolean checkSignatures(final Context context, final ProxyConfig proxyConfig) {
    boolean h = Apptimize.verbose;
    try {
      // Debuggable builds skip certificate parsing entirely.
      if ((context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
        // Always return true with debuggable.
        return true;
      }
    } catch (ClassCastException ex) {
      throw ex;
    }

    PackageInfo packageInfo;
    try {
      packageInfo =
          context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
    } catch (PackageManager.NameNotFoundException exception) {
      Logger.error(TAG, lookupStrings[12], exception);
      return false;
    }

    CertificateFactory cf;

    try {
      // The factory type is named by lookupStrings[14]; failure to obtain it counts as an invalid
      // signature.
      cf = CertificateFactory.getInstance(lookupStrings[14]);
    } catch (CertificateException exception) {
      Logger.error(TAG, lookupStrings[13], exception);
      return false;
    }

    for (Signature signature : packageInfo.signatures) {
      try {
        X509Certificate certificate = (X509Certificate) cf.generateCertificate(new ByteArrayInputStream(signature.toByteArray()));
        // Splitting on the empty pattern gives one string per character of the subject name, and
        // the match needs every entry of expectedCertTokens to be present in that set.
        List<String> tokens = Arrays.asList(certificate.getSubjectX500Principal().getName().split(""));
        Set<String> tokenSet = new HashSet<>(tokens);

        // The first matching certificate accepts; if none match, or every one fails to parse, the
        // loop ends and false is returned.
        if (tokenSet.containsAll(expectedCertTokens)) {
          return true;
        } else {
          // Send alert if certificate doesn't match while app is debuggable
          if (((packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) && proxyConfig != null) {
            proxyConfig.getErrorReporter().report(ErrorCode.CERTIFICATE_MISMATCH, new IssuerMap(certificate));
          }
        }
      } catch (CertificateException exception) {
        Logger.info(TAG, lookupStrings[11], exception);
      }
      if (h) {
        break;
      }
    }
    return false;
  }

  public static String getDeviceName(ApptimizeOptions options, final String installId) {
    try {
      if (options.getDeviceName() != null) {
        return options.getDeviceName();
      }
    } catch (ClassCastException ex) {
      throw ex;
    }
    // Example: with MODEL "X1" and installId "a1b2c3d4", the name is "X1 a1b2c3"; installId must
    // hold at least six characters or substring throws StringIndexOutOfBoundsException.
    return Build.MODEL + ' ' + installId.substring(0, 6);
  }

  public static JSONObject buildDeviceInfo(Context context, boolean apptimizeDevice) {
    try {
      // Five fields: two constant pairs, the OS release, the caller's flag and the app version
      // name from getAppVersion.
      return (new JSONObject())
          .put(lookupStrings[18], lookupStrings[19])
          .put(lookupStrings[17], lookupStrings[15])
          .put(lookupStrings[21], Build.VERSION.RELEASE)
          .put(lookupStrings[16], apptimizeDevice)
          .put(lookupStrings[20], getAppVersion(context));
    } catch (JSONException ex) {
      // rethrow never returns; the throw keyword only tells the compiler this branch ends.
      throw rethrow(ex);
    }
  }

  public static String getCpuAbi() {
    try {
      if (cpuAbi != null) {
        return cpuAbi;
      }
    } catch (ClassCastException ex) {
      throw ex;
    }

    try {
      // Below Lollipop only the single legacy CPU_ABI field exists; from Lollipop on, the first
      // entry of SUPPORTED_ABIS is the device's most preferred ABI.
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
        cpuAbi = Build.CPU_ABI;
      } else
        try {
          cpuAbi = Build.SUPPORTED_ABIS[0];
        } catch (ClassCastException ex) {
          throw ex;
        }
    } catch (ClassCastException ex) {
      throw ex;
    }
    return cpuAbi;
  }

  public static boolean isArmDevice() {
    String cpuAbi = getCpuAbi();
    try {
      // True only when the ABI has the prefix at index 4, is not exactly the string at index 5,
      // and isX86Abi rejects it.
      if (!cpuAbi.startsWith(lookupStrings[4])) {
        return false;
      } else
      try {
        if (cpuAbi.equals(lookupStrings[5])) {
          return false;
        } else {
          if (!isX86Abi()) {
            return true;
          } else return false;
        }
      } catch (ClassCastException ex) {
        throw ex;
      }
    } catch (ClassCastException ex) {
      throw ex;
    }
  }

  public static boolean isX86Abi() {
    String cpuAbi = getCpuAbi();
    try {
      // Matches either one exact ABI name or any ABI sharing a prefix.
      if (cpuAbi.equals(lookupStrings[9])
          || cpuAbi.startsWith(lookupStrings[10])) {
        return true;
      } else return false;
    } catch (ClassCastException ex) {
      throw ex;
    }
  }

  public static boolean hasAbiSuffix() {
    // Both suffix and default checks read the cached value, so they reflect the ABI found on first
    // lookup.
    return getCpuAbi().endsWith(lookupStrings[28]);
  }

  public static boolean isDefaultAbi() {
    return getCpuAbi().equals(lookupStrings[0]);
  }

  public static ConfigData createConfig(Context context) {
    ConfigData configData = new ConfigData();
    // By default set apiKey to be the Empty String
    configData.setApiKey("");

    // Below Ice Cream Sandwich the loader is skipped and the caller gets the empty-key config.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
      return configData;
    }

    return ConfigLoader.load(context, configData);
  }

  public static boolean verifyKeyWithServer(Context context, final String installId, final ConfigData configData, final ApiClient callback, final ProxyConfig proxyConfig) {
    try {
      // A stored true flag short-circuits the server check entirely.
      if (PreferencesOwner.getInstance().getBoolean(context, lookupStrings[25], false) == true) {
        Logger.logInfo(TAG, lookupStrings[24]);
        return true;
      }

      // Example: key "abcdefghijklmnop" requires installId to end with "abcdefghijkl"; a key of
      // eleven characters fails at once.
      final String appKey = configData.getApiKey();
      // Only verify when the install id ends with the first 12 characters of the key
      if (appKey.length() < 12 || !installId.endsWith(appKey.substring(0, 12))) {
        return false;
      }

      final AtomicBoolean verified = new AtomicBoolean(false);
      // The task runs on the shared executor, but this thread blocks on get until it finishes; the
      // task reports success through the AtomicBoolean.
      Future<?> result = Schedulers.executor.submit(new VerifyTask(appKey, callback, context, proxyConfig, verified));
      try {
        result.get();
      } catch (InterruptedException e) {
        // Restores the interrupt flag before wrapping, so callers up the stack can still see the
        // interruption.
        Thread.currentThread().interrupt();
        throw new RuntimeException(e);
      } catch (ExecutionException e) {
        throw new RuntimeException(e);
      }

      if (verified.get()) {
        // Success is persisted as a boolean flag in preferences before returning true.
        PreferencesOwner.getInstance().putBoolean(context, lookupStrings[27], true);
        return true;
      }

      Logger.logError(TAG, lookupStrings[26]);
      return false;
    } catch (ClassCastException ex) {
      throw ex;
    }
  }

  public static boolean isMainProcess(Context context) {
    try {
      ApplicationInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).applicationInfo;
      // getCurrentProcessName returns "" when it cannot match the pid, which compares unequal and
      // yields false.
      return (info.processName.equals(getCurrentProcessName(context)));
    } catch (PackageManager.NameNotFoundException e) {
      Logger.logWarning(TAG, lookupStrings[1]);
      return false;
    }
  }

  public static boolean hasForeignActivity(Context context) {
    boolean h = Apptimize.verbose;
    try {
      PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_ACTIVITIES);
      for (ActivityInfo activityInfo : info.activities) {
        // An activity declared with its own process differs from the app's default process name;
        // any one such activity makes the result true.
        if (!activityInfo.processName.equals(info.applicationInfo.processName)) {
          return true;
        }
        if (h) {
          break;
        }
      }
      return false;
    } catch (PackageManager.NameNotFoundException e) {
      Logger.logWarning(TAG, lookupStrings[23]);
      // An unresolvable package is treated as having a foreign activity.
      return true;
    }
  }

  public static String getCurrentProcessName(Context context) {
    final boolean h = Apptimize.verbose;
    ActivityManager activityManager =
        (ActivityManager) context.getSystemService(lookupStrings[7]);

    List<ActivityManager.RunningAppProcessInfo> listOfProcesses =
        activityManager.getRunningAppProcesses();
    try {
      // getRunningAppProcesses may return null; that case and a pid with no match both yield the
      // empty string.
      if (listOfProcesses == null) {
        Logger.verbose(TAG, lookupStrings[8]);
        return "";
      } else
        for (ActivityManager.RunningAppProcessInfo info : listOfProcesses) {
          if (info.pid == android.os.Process.myPid()) {
            return info.processName;
          }
          if (h) {
            break;
          }
        }
    } catch (ClassCastException ex) {
      throw ex;
    }
    Logger.verbose(TAG, lookupStrings[6]);
    return "";
  }

  public static String getServiceProcessName(Context context, String className) {
    boolean h = Apptimize.verbose;
    try {
      PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SERVICES);

      if (info != null && info.services != null) {
        for (ServiceInfo serviceInfo : info.services) {
          // Names are compared exactly, so className must be the fully qualified class name as the
          // package manager reports it.
          if (serviceInfo.name != null && serviceInfo.name.equals(className)) {
            return serviceInfo.processName;
          }
          if (h) {
            break;
          }
        }
      }
      Logger.verbose(TAG, lookupStrings[32] + className + lookupStrings[30]);
      return "";
    } catch (PackageManager.NameNotFoundException e) {
      Logger.logWarning(TAG, lookupStrings[31]);
      return "";
    }
  }

  public static String getAppVersion(Context context) {
    try {
      return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
    } catch (PackageManager.NameNotFoundException e) {
      Logger.warn(TAG, lookupStrings[2], e);
      // Fallback version string used when the package cannot be found.
      return lookupStrings[3];
    }
  }

  public static String getDeviceModelName() {
    String manufacturer = Build.MANUFACTURER;
    // Capitalizes only the first letter, e.g. manufacturer "acme" with MODEL "Z9" gives "Acme Z9";
    // an empty manufacturer would throw at charAt(0).
    if (Character.isLowerCase(manufacturer.charAt(0))) {
      manufacturer = Character.toUpperCase(manufacturer.charAt(0)) + manufacturer.substring(1);
    }
    return manufacturer + ' ' + Build.MODEL;
  }

  public static String getSdkVersion() {
    // Returns the API level as decimal text, e.g. level 30 becomes "30".
    return Integer.toString(Build.VERSION.SDK_INT);
  }

  public static boolean isExplicitlyEnabled(Activity activity) {
    try {
      // A null activity reports false; otherwise presence of the explicit-enable annotation on the
      // activity's runtime class decides.
      return activity != null && activity.getClass().isAnnotationPresent(ApptimizeExplicitlyEnabled.class);
    } catch (ClassCastException ex) {
      throw ex;
    }
  }

  // Throws a checked exception without declaring it
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
    // Type erasure turns the cast into a no-op, so the original checked exception propagates
    // unchanged; the RuntimeException return type lets callers write throw rethrow(ex).
    throw (T) thrown;
  }

  static {
    String[] encoded = {
        "", "", "", "", "", "", "", "", "", "",
        "", "", "", "", "", "", "", "", "", "",
        "", "", "", "", "", "", "", "", "", "",
        "", "", "", "", "", "", "", "", "", "",
        "", "", "", "", "", "", ""
    };
    String[] decoded = new String[encoded.length];
    // Decode each lookup string with a repeating five-value XOR mask
    for (int n = 0; n < encoded.length; n++) {
      char[] chars = encoded[n].toCharArray();
      for (int i = 0; i < chars.length; i++) {
        int mask;
        // The mask depends only on the character's index modulo 5, e.g. index 7 gives 7 % 5 = 2
        // and thus mask 21; XOR with the same mask reverses itself.
        switch (i % 5) {
          case 0:
            mask = 1;
            break;
          case 1:
            mask = 92;
            break;
          case 2:
            mask = 21;
            break;
          case 3:
            mask = 73;
            break;
          default:
            mask = 113;
            break;
        }
        chars[i] = (char) (chars[i] ^ mask);
      }
      // Interning gives each decoded string the JVM's canonical instance, so equal strings also
      // compare equal by reference.
      decoded[n] = new String(chars).intern();
    }
    // Must be assigned before expectedCertTokens, which reads entries from it.
    lookupStrings = decoded;
    TAG = AppUtils.class.getSimpleName();
    expectedCertTokens = new HashSet<>(Arrays.asList(new String[]{lookupStrings[45], lookupStrings[44], lookupStrings[46]}));
    // Both caches start empty so that the first call to isSignatureValid or getCpuAbi computes
    // them.
    signatureValid = null;
    cpuAbi = null;
  }
}
