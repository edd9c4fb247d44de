/*
 * Turns config messages into image URIs, loads each image into memory and finishes a request once
 * none of its URIs are pending. parseMessages feeds data values to per-scheme converters that fill
 * a shared UriCollector. loadUris then routes each URI by scheme, either to a listener that
 * answers through handleImageResponse or to an ImageDownloader built with a BitmapDelivery for
 * this cache. Each loaded image passes through cacheBitmap, and finishRequest dispatches a
 * RequestFinishedTask when nothing is pending. requestCounter ties replies to requests, so a reply
 * for an older request can still fill the cache but cannot finish the current one.
 */
package com.apptimize;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;

import org.json.JSONException;
import org.json.JSONObject;

public class ImageCache implements SyncObserver, SyncCallbacks {
  /**
   * Filled once by the static block below. Members read it by fixed index for log texts, scheme
   * names and JSON keys.
   */
  private static final String[] STRINGS;

  // Decodes the encoded string table
  static {
    String[] strings = {
        "", "", "", "", "",
        "", "", "", "", "",
        "", "", "", "", "",
        "", "", "", "", "",
        "", "", "", "", ""
    };
    for (int n = 0; n < strings.length; n++) {
      char[] chars = strings[n].toCharArray();
      int index = 0;
      while (index < chars.length) {
        int key;
        // Each character is XORed with a key chosen by its position modulo 5, so the five keys
        // repeat every five characters. Each result is interned.
        switch (index % 5) {
          case 0:
            key = 45;
            break;
          case 1:
            key = 113;
            break;
          case 2:
            key = 32;
            break;
          case 3:
            key = 14;
            break;
          default:
            key = 13;
            break;
        }
        chars[index] = (char) (chars[index] ^ key);
        index++;
      }
      strings[n] = new String(chars).intern();
    }
    STRINGS = strings;
  }

  static final String TAG = ImageCache.class.getSimpleName();
  /**
   * The constructor also reads this set to decide which data keys get a converter, since
   * parsersByName is keyed by these same values.
   */
  private static final Set<String> SUPPORTED_SCHEMES = Collections.unmodifiableSet(new SupportedSchemeSet());

  public static boolean isSupportedScheme(String scheme) {
    return SUPPORTED_SCHEMES.contains(scheme);
  }

  private final Context appContext;
  private final RetryState dispatcher;
  final ImageDownloader downloader;
  private Map<String, Converter<?, ?>> parsersByName;
  private UriCollector uriCollector;
  final ProxyConfig scheduler;
  ImageRequestHandler listener;

  /**
   * In-memory cache. A URI found here is skipped by loadUris and counts as cached in isCached.
   */
  Map<URI, Drawable> bitmapsByUri = new HashMap<URI, Drawable>();
  /**
   * Reverse lookup from drawable to URI. Its weak keys let an entry disappear once nothing else
   * references the drawable.
   */
  Map<Drawable, URI> uriByDrawable = new WeakHashMap<Drawable, URI>();
  /**
   * URIs of the current request that still await an image. finishRequest completes the request
   * only when this set is empty.
   */
  private Set<URI> pendingUris = new HashSet<URI>();
  /**
   * Request id under which each listener-served URI was asked for. handleImageResponse ignores
   * responses for URIs that are not in this map.
   */
  private Map<URI, Integer> requestIds = new HashMap<URI, Integer>();
  /**
   * Cleared at each new request, so only the latest request's callback is kept.
   */
  Map<Integer, List<Runnable>> callbacksByRequest = new ConcurrentHashMap<Integer, List<Runnable>>();

  ConfigRecorder configRecorder;
  EventRecorder bridge;

  /**
   * Parses the string and passes the URI to diskCache.markLoaded. A string that cannot be parsed
   * is only logged.
   */
  private void removeFromDiskCache(final String imageUri) {
    URI imageURI = null;
    try {
      imageURI = new URI(imageUri);
    } catch (URISyntaxException e) {
      Logger.warn(TAG, STRINGS[17], e);
    }
    if (imageURI != null) {
      diskCache.markLoaded(imageURI);
    }
  }

  private void fetchUri(final String imageUri) {
    // Must run on the scheduler's queue, and assertOnQueue checks this before any work.
    scheduler.getQueue().assertOnQueue();
    URI imageURI = null;
    try {
      imageURI = new URI(imageUri);
    } catch (URISyntaxException e) {
      Logger.warn(TAG, STRINGS[0], e);
    }
    if (imageURI != null) {
      List<URI> uris = new LinkedList<URI>();
      uris.add(imageURI);
      // Loads the single URI as its own request with a NoopRunnable callback. Because loadUris
      // starts a new request, this replaces any request in progress.
      loadUris(uris, new NoopRunnable(this));
    }
  }

  /**
   * The checksum is fixed at 0, and the lifecycle methods below do nothing.
   */
  @Override
  public long getChecksum() {
    return 0;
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

  public ImageCache(Context context, RetryState dispatcher, ExecutorService executor,
                    IoHandler ioHandler, ProxyConfig scheduler) {
    appContext = context.getApplicationContext();
    this.dispatcher = dispatcher;
    this.scheduler = scheduler;
    // Both recorders get a reflective handle to a one-String method. If the lookup fails, the
    // failure is only logged and the recorders stay null.
    try {
      bridge = new EventRecorderBuilder(this).withCallback(
          STRINGS[11],
          ImageCache.class.getDeclaredMethod("", String.class)
      ).build(scheduler.getServiceState());

      configRecorder = new ConfigRecorderBuilder(this).withCallback(
          STRINGS[9],
          ImageCache.class.getDeclaredMethod("", String.class)
      ).build(scheduler.getQueue());
    } catch (NoSuchMethodException e) {
      Logger.critical(TAG, STRINGS[10], e);
    }
    // diskCache is declared further down, but field initializers run before the constructor body,
    // so it is already set here.
    this.downloader = new ImageDownloader(new BitmapDelivery(this),
        context, executor, ioHandler, diskCache);
    this.uriCollector = new UriCollector(this, null);

    // One converter per supported scheme, all sharing uriCollector, so every parsed value adds its
    // URIs to the same collector.
    parsersByName = new HashMap<String, Converter<?, ?>>();
    for (String scheme : SUPPORTED_SCHEMES) {
      parsersByName.put(scheme, ConverterFactory.create(uriCollector));
    }
  }

  public Resources getResources() {
    return appContext.getResources();
  }

  public void setListener(ImageRequestHandler listener) {
    this.listener = listener;
  }

  /**
   * Lets a wildcard-typed converter be called with type checking. The value is tested against the
   * converter's source type and cast; a value of any other type becomes a JSONException that names
   * it.
   */
  private static <S, T> void applyJsonValue(Converter<S, T> converter, Object value)
      throws JSONException, UnsupportedApiException {
    if (converter.getSourceType().isInstance(value)) {
      converter.toTarget(converter.getSourceType().cast(value));
    } else {
      throw new JSONException(STRINGS[15] + value);
    }
  }

  /**
   * Synchronized, and it resets the shared collector first, so each call reports only URIs found
   * in these messages.
   */
  private synchronized List<URI> parseMessages(List<ExposureRecord> newMessages) {
    List<ConfigMessage> messages = ExposureRecord.toMessages(newMessages);

    uriCollector.reset();
    try {
      for (final ConfigMessage message : messages) {
        if (message instanceof DataMessage) {
          DataMessage data = (DataMessage) message;
          // Non-data messages and keys with no converter are skipped.
          if (parsersByName.containsKey(data.getKey())) {
            applyJsonValue(parsersByName.get(data.getKey()), data.getValue());
          }
        }
      }
    } catch (JSONException e) {
      // The first bad value ends the loop, but URIs collected before it are still returned below.
      Logger.warn(TAG, STRINGS[1], e);
    } catch (UnsupportedApiException e) {
      Logger.warn(TAG, STRINGS[2], e);
    }
    return uriCollector.getUris();
  }

  public void fetchAll(List<ExposureRecord> newMessages, Runnable callback) {
    List<URI> parsedUris = parseMessages(newMessages);

    if (parsedUris.isEmpty()) {
      // We have no images enqueued to load, return control
      callback.run();
    } else {
      loadUris(parsedUris, callback);
    }
  }

  // Id of the most recent load request
  private int requestCounter = 0;

  /**
   * Starts a new request: it bumps requestCounter and drops the previous request's pending URIs
   * and callbacks, so finishRequest ignores late replies to that request.
   */
  private synchronized void loadUris(List<URI> uris,
                                     Runnable callback) {
    requestCounter++;
    pendingUris.clear();
    callbacksByRequest.clear();
    for (URI imageURI : uris) {
      // Already in memory, so the URI is neither marked pending nor fetched again.
      if (bitmapsByUri.containsKey(imageURI)) {
        continue;
      }
      Logger.verbose(TAG, STRINGS[6] + imageURI);
      pendingUris.add(imageURI);

      String scheme = imageURI.getScheme();
      // Routing by scheme: one scheme goes to the listener, two go to the downloader, one is
      // dropped at once, and any other is logged as an error and dropped.
      if (scheme.equals(STRINGS[3])) {
        if (listener != null) {
          requestIds.put(imageURI, requestCounter);
          listener.requestImage(imageURI);
        }
      } else if (scheme.equals(STRINGS[5]) || scheme.equals(STRINGS[8])) {
        downloader.download(imageURI, requestCounter);
      } else if (scheme.equals(STRINGS[7])) {
        pendingUris.remove(imageURI);
      } else {
        Logger.error(TAG, STRINGS[4] + imageURI);
        pendingUris.remove(imageURI);
      }
    }

    // Store the callback for this request
    callbacksByRequest.put(requestCounter, new ArrayList<Runnable>());
    callbacksByRequest.get(requestCounter).add(callback);
    // Called here as well, so a request with nothing pending (for example, every URI already
    // cached) finishes at once instead of waiting for a load.
    finishRequest(requestCounter);
  }

  private synchronized void finishRequest(final int requestId) {
    // Ignore calls that belong to an earlier request.
    if (requestId != requestCounter) {
      return;
    }

    // Dispatches the finish task for this id, then persists the disk tracker's state.
    if (pendingUris.isEmpty()) {
      dispatcher.dispatch(new RequestFinishedTask(this, requestId));
      UriLatchTracker.persist(diskCache);
    }
  }

  /**
   * Wraps the bitmap with the app's resources, records it on disk and in both maps, and removes it
   * from pending. It does not finish the request itself.
   */
  private synchronized void cacheBitmap(URI uri, Bitmap bitmap) {
    final BitmapDrawable drawable = new BitmapDrawable(appContext.getResources(), bitmap);
    diskCache.markLoaded(uri);
    bitmapsByUri.put(uri, drawable);
    uriByDrawable.put(drawable, uri);
    pendingUris.remove(uri);
  }

  /**
   * Caches the bitmap and finishes the request if nothing is pending.
   */
  final synchronized void onBitmapLoaded(URI uri, Bitmap bitmap, int requestId) {
    Logger.debug(TAG, STRINGS[24] + uri);
    cacheBitmap(uri, bitmap);
    finishRequest(requestId);
  }

  /**
   * Tracks loaded URIs and stores raw image responses. It is shared with the downloader and
   * persisted whenever a request finishes.
   */
  final UriLatchTracker diskCache = new UriLatchTracker(this, null);

  /**
   * Accepts only strings that start with the expected prefix, strips a prefix-length head and
   * Base64-decodes the rest. Anything else becomes an IOException naming the string.
   */
  private byte[] decodeDataUri(String imageURI) throws IOException {
    if (imageURI.startsWith(STRINGS[12])) {
      return Base64.decode(imageURI.substring(STRINGS[13].length()));
    } else {
      throw new IOException(STRINGS[14] + imageURI);
    }
  }

  /**
   * Reply path for listener-served URIs. The raw bytes are stored on disk before the in-memory
   * cache is touched. JSON, decoding and URI errors are each logged and end processing.
   */
  public void handleImageResponse(JSONObject imageResponse) {
    try {
      byte[] imageData = decodeDataUri(imageResponse.getString(STRINGS[22]));
      Bitmap bitmap = BitmapFactory.decodeByteArray(imageData, 0, imageData.length);

      URI imageURI = new URI(imageResponse.getString(STRINGS[21]));
      diskCache.storeResponse(imageURI, imageData);

      if (requestIds.containsKey(imageURI)) {
        // A stale id from an earlier request still caches the bitmap, but finishRequest then
        // ignores the id.
        onBitmapLoaded(imageURI, bitmap, requestIds.get(imageURI));
      } else {
        Logger.debug(TAG, STRINGS[18] + imageURI);
      }
    } catch (JSONException e) {
      Logger.error(TAG, STRINGS[20], e);
    } catch (IOException e) {
      Logger.error(TAG, STRINGS[23], e);
    } catch (URISyntaxException e) {
      Logger.error(TAG, STRINGS[19], e);
    }
  }

  @Override
  public void dispatchTracked(BaseConfig config, Runnable callback) {
    // Full path: parse the messages, then load whatever is missing. The callback runs when the
    // request finishes, or at once if no URIs were found.
    fetchAll(config.getExposureRecords(), callback);
  }

  @Override
  public void dispatchDirect(BaseConfig config, Runnable callback) {
    // Pull the cached images into memory, stopping at the first missing one
    for (URI uri : parseMessages(config.getExposureRecords())) {
      Bitmap bitmap = downloader.getCachedBitmap(uri);
      // The first image missing from the downloader's cache ends the loop. Images before it stay
      // cached, and the callback still runs.
      if (bitmap == null) {
        Logger.error(TAG, String.format(
            STRINGS[16], uri));
        break;
      } else {
        cacheBitmap(uri, bitmap);
      }
    }
    callback.run();
  }

  public ImageRequest createRequest() {
    return new CachedImageRequest(this, null);
  }

  public static boolean debugMode;

  /**
   * True only when every parsed URI is in memory, so an empty message list yields true. Parsing
   * also resets the shared collector as a side effect.
   */
  public synchronized boolean isCached(List<ExposureRecord> newMessages) {
    List<URI> parsedUris = parseMessages(newMessages);

    for (URI uri : parsedUris) {
      if (!bitmapsByUri.containsKey(uri)) {
        return false;
      }
    }

    return true;
  }
}
