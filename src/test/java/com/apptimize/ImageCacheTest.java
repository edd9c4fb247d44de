package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URI;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class ImageCacheTest
{
    @Test
    public void fileImageIsCachedAndServedToAnImageView() throws Exception
    {
        Application app = RuntimeEnvironment.getApplication();
        File png = new File(app.getFilesDir(), "a.png");
        FileOutputStream out = new FileOutputStream(png);
        Bitmap.createBitmap(3, 2, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        URI uri = png.toURI();
        ExecutorService executor = Executors.newSingleThreadExecutor();
        IoHandler io = new IoHandler(new File(app.getCacheDir(), ImageCache.TAG));
        ImageCache cache = new ImageCache(app, new RetryState(), executor, io, new ProxyConfig(app, new Properties()));
        List<ExposureRecord> records = Collections.singletonList(new ExposureRecord(1L,
                Collections.<String, Object>singletonMap("", new JSONObject().put("", uri.toString()))));
        assertFalse(cache.isCached(records));

        // The scheme names are hidden (""), so the request routes no URI to the downloader; it still finishes.
        final AtomicInteger done = new AtomicInteger();
        cache.fetchAll(records, () -> done.incrementAndGet());
        ShadowLooper.idleMainLooper();
        assertEquals(1, done.get());
        assertFalse(cache.isCached(records));

        final ImageRequest request = cache.createRequest();
        final AtomicReference<Drawable> waited = new AtomicReference<Drawable>();
        Thread reader = new Thread(() -> waited.set(request.load(uri)));
        reader.start();
        cache.downloader.download(uri, 1);
        executor.shutdown();
        assertTrue(executor.awaitTermination(10, TimeUnit.SECONDS));
        reader.join(10000);
        assertTrue(cache.isCached(records));
        assertNotNull(cache.downloader.getCachedBitmap(uri));
        Drawable drawable = request.load(uri);
        assertSame(drawable, waited.get());
        assertEquals(3, drawable.getIntrinsicWidth());
        assertEquals(uri, request.toUri(drawable));
        assertEquals(null, request.load(new URI("file:///missing.png")));

        ImageView view = new ImageView(app);
        new NodeProperties(app.getResources(), request).findField(view, "setImageDrawable")
                .set(view, new JSONObject().put("", uri.toString()));
        assertSame(drawable, view.getDrawable());
    }
}
