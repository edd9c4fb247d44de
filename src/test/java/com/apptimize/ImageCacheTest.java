/*
 * Verifies the image cache that setup registers among the config manager's observers. It shares
 * the reporter's listener, reports a file image as uncached until its downloader has stored it,
 * completes a fetch request, and, after a visual edit, hands the very object it keeps to an
 * ImageView. A 3×2 PNG written to the activity's files directory is referenced by a file URI
 * inside one exposure record. The downloader's executor is drained with an empty task before the
 * cache is checked again.
 */
package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.net.URI;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class ImageCacheTest
{
    @Test
    public void anImageInTheCacheIsServedToAShownView() throws Exception
    {
        VisualVariantTest.setup();
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class);
        ImageView view = new ImageView(controller.get());
        controller.get().setContentView(view);
        controller.setup();
        ImageCache cache = setupImageCache();
        assertSame(Apptimize.getCore().getReporter().listener, cache.listener);

        File png = new File(controller.get().getFilesDir(), "a.png");
        try (FileOutputStream out = new FileOutputStream(png))
        {
            // The 3-pixel width is what the last assertion checks, so the drawable shown can be
            // traced back to this file.
            Bitmap.createBitmap(3, 2, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        URI uri = png.toURI();
        List<ExposureRecord> records = Collections.singletonList(new ExposureRecord(1L,
                Collections.<String, Object>singletonMap("", new JSONObject().put("", uri.toString()))));
        assertFalse(cache.isCached(records));
        // The scheme names are hidden (""), so the request routes no URI to the downloader; it still finishes.
        AtomicInteger done = new AtomicInteger();
        // The callback counts completions. After the main looper is idled it must have run exactly
        // once.
        cache.fetchAll(records, done::incrementAndGet);
        ShadowLooper.idleMainLooper();
        assertEquals(1, done.get());

        // The download is handed to the downloader's executor. Waiting on an empty task submitted
        // after it lets the download finish before isCached and getCachedBitmap are asked.
        cache.downloader.download(uri, 1);
        cache.downloader.executor.submit(() -> { }).get();
        assertTrue(cache.isCached(records));
        assertNotNull(cache.downloader.getCachedBitmap(uri));

        VisualVariantTest.edit(view, "setImageDrawable", new JSONObject().put("", uri.toString()));
        // An identity check: the view holds the same object stored under the URI in bitmapsByUri,
        // not a copy. Its intrinsic width of 3 matches the PNG written above.
        assertSame(cache.bitmapsByUri.get(uri), view.getDrawable());
        assertEquals(3, view.getDrawable().getIntrinsicWidth());
    }

    // The image cache as setup joins it: among the config manager's observers
    private static ImageCache setupImageCache() throws Exception
    {
        // The private configManager of the experiment store and its observers list are read by
        // reflection. The first ImageCache found is returned. If none is registered, null comes
        // back and the test fails with a NullPointerException when it reads cache.listener.
        Field configManager = ExperimentManager.class.getDeclaredField("configManager");
        configManager.setAccessible(true);
        Field observers = ConfigManager.class.getDeclaredField("observers");
        observers.setAccessible(true);
        for (Object observer : (List<?>) observers.get(configManager.get(Apptimize.getCore().getExperimentStore())))
        {
            if (observer instanceof ImageCache)
            {
                return (ImageCache) observer;
            }
        }
        return null;
    }
}
