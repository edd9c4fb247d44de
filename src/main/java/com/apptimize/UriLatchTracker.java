package com.apptimize;

import java.net.URI;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;

/**
 * Facilitates resource loading coordination
 */
public class UriLatchTracker {
    private static final String[] STRINGS;

    static {
        String[] encoded = {"", "", ""};
        String[] decoded = new String[encoded.length];
        for (int index = 0; index < encoded.length; index++) {
            char[] chars = encoded[index].toCharArray();
            int pos = 0;
            // Every character is XORed with a repeating five-step key
            while (pos < chars.length) {
                int key;
                switch (pos % 5) {
                    case 0:
                        key = 98;
                        break;
                    case 1:
                        key = 111;
                        break;
                    case 2:
                        key = 9;
                        break;
                    case 3:
                        key = 112;
                        break;
                    default:
                        key = 112;
                        break;
                }
                chars[pos] = (char) (chars[pos] ^ key);
                pos++;
            }
            decoded[index] = new String(chars).intern();
        }
        STRINGS = decoded;
    }

    private final Map<URI, CountDownLatch> latches; // Map of URIs that threads are blocking on
    private final Set<URI> completedUris;  // Set of URIs that have been loaded

    final ImageCache imageCache;

    private UriLatchTracker(final ImageCache imageCache) {
        this.imageCache = imageCache;
        this.latches = new HashMap<URI, CountDownLatch>();
        this.completedUris = new HashSet<URI>();
    }

    UriLatchTracker(ImageCache imageCache, EmptyMarker marker) {
        this(imageCache);
    }

    public boolean isNetworkUnavailable(URI uri) {
        return !imageCache.scheduler.getNetworkState().isAvailable();
    }

    /**
     * Blocks until the resource with the given ID has been marked as loaded, or the waiting thread is interrupted.
     *
     * @param uri ID of the resource that is blocking
     */
    public void awaitLoad(URI uri) {
        CountDownLatch latch;
        synchronized(this) {
            latch = latches.get(uri);
            if (latch == null) {
                latch = new CountDownLatch(completedUris.contains(uri) ? 0 : 1);
                latches.put(uri, latch);
            }
        }
        if (imageCache.configRecorder != null) {
            imageCache.configRecorder.call(STRINGS[2], uri.toString());
        }
        while (true) {
            if (latch.getCount() == 0)
                break;
            try {
                latch.await();
            } catch (InterruptedException e) {
                Logger.warn(ImageCache.TAG, STRINGS[1], e);
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    /**
     * Indicate that this resource has been loaded
     *
     * @param uri ID of the loaded resource
     */
    public void markLoaded(URI uri) {
        CountDownLatch latch;
        synchronized(this) {
            completedUris.add(uri);
            latch = latches.get(uri);
            latches.remove(uri);
        }
        if (latch != null) {
            latch.countDown();
        }
        if (imageCache.bridge != null) {
            imageCache.bridge.trackWithParams(STRINGS[0], imageCache.getChecksum(), new Object[]{uri.toString()});
        }
    }

    /**
     * Store data for the provided resource, given that the downloader accepts it or the current
     * network state permits downloading.
     *
     * @param uri     Resource being stored
     * @param payload Data for this resource
     */
    void storeResponse(URI uri, byte[] payload) {

        if (!imageCache.downloader.shouldStore(uri) &&
                !imageCache.scheduler.getNetworkState().permitsDownload()) {
            return;
        }

        imageCache.downloader.store(uri, payload);
        imageCache.diskCache.markLoaded(uri);
    }

    /**
     * Indicate that we need to write the information about which resources have been loaded to
     * persistent storage.
     */
    private void persistPending() {
        if (!imageCache.scheduler.getNetworkState().isAvailable() && (imageCache.listener == null || !imageCache.listener.isActive())) return;
        imageCache.downloader.saveLoaded(completedUris);
    }

    static void persist(UriLatchTracker tracker) {
        tracker.persistPending();
    }
}
