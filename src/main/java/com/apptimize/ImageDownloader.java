/*
 * Loads image bitmaps off the calling thread. download queues a DownloadTask on the executor, and
 * the task hands fetch's result, with the request id, to the delivery. fetch tries the disk file
 * IoHandler maps the URI to, then the content resolver, then a network stream, and caches the
 * bytes before decoding them. Any failure ends in null, so every request still gets an answer.
 * saveLoaded is separate: it writes the set of loaded URIs as an index, one URI per line in UTF-8.
 */
package com.apptimize;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.charset.Charset;
import java.util.Set;
import java.util.concurrent.ExecutorService;

/**
 * Loads images on the executor, from the disk cache, a content/file URI or the network, and hands each
 * result (null on failure, so the request still completes) to the image cache.
 */
class ImageDownloader
{
    static final String TAG = ImageDownloader.class.getSimpleName();

    final BitmapDelivery delivery;
    final Context context;
    final ExecutorService executor;
    final IoHandler io;
    final UriLatchTracker tracker;

    ImageDownloader(BitmapDelivery delivery, Context context, ExecutorService executor, IoHandler io, UriLatchTracker tracker)
    {
        this.delivery = delivery;
        this.context = context;
        this.executor = executor;
        this.io = io;
        this.tracker = tracker;
    }

    void download(URI uri, int requestId)
    {
        executor.execute(new DownloadTask(this, uri, requestId));
    }

    Bitmap getCachedBitmap(URI uri)
    {
        // A hit depends only on the file existing; if the file exists but does not decode,
        // decodeFile gives null and fetch downloads the image again, overwriting it.
        File file = io.fileFor(uri);
        return file.exists() ? BitmapFactory.decodeFile(file.getPath()) : null;
    }

    /**
     * True only while no cached file exists for this URI.
     */
    boolean shouldStore(URI uri)
    {
        return !io.fileFor(uri).exists();
    }

    void store(URI uri, byte[] data)
    {
        try
        {
            io.write(io.fileFor(uri), data);
        }
        catch (IOException e)
        {
            Logger.warn(TAG, String.valueOf(uri), e);
        }
    }

    void saveLoaded(Set<URI> uris)
    {
        StringBuilder index = new StringBuilder();
        for (URI uri : uris)
        {
            // Each URI is followed by a newline, so an empty set writes an empty index file.
            index.append(uri).append('\n');
        }
        try
        {
            io.write(io.indexFile(), index.toString().getBytes(Charset.forName("UTF-8")));
        }
        catch (IOException e)
        {
            Logger.warn(TAG, String.valueOf(e.getMessage()), e);
        }
    }

    private InputStream open(URI uri) throws IOException
    {
        try
        {
            return context.getContentResolver().openInputStream(Uri.parse(uri.toString()));
        }
        catch (FileNotFoundException e)
        {
            // When the resolver cannot open the URI, the URI is opened as a URL instead, unless
            // the tracker reports the network unavailable for it; then the resolver's exception
            // propagates.
            if (tracker.isNetworkUnavailable(uri))
            {
                throw e;
            }
            return uri.toURL().openStream();
        }
    }

    private Bitmap fetch(URI uri)
    {
        Bitmap bitmap = getCachedBitmap(uri);
        if (bitmap != null)
        {
            return bitmap;
        }
        try
        {
            // The bytes are stored before decoding, so they are cached even if decoding gives
            // null; store logs and swallows write failures, so a cache failure does not stop the
            // decode.
            byte[] data = CryptoUtil.readAllBytes(open(uri));
            store(uri, data);
            return BitmapFactory.decodeByteArray(data, 0, data.length);
        }
        catch (IOException e)
        {
            Logger.error(TAG, String.valueOf(uri), e);
        }
        catch (RuntimeException e)
        {
            // Runtime failures, such as a URI that toURL rejects as not absolute, also end in null
            // instead of escaping the executor task.
            Logger.error(TAG, String.valueOf(uri), e);
        }
        return null;
    }

    static class DownloadTask implements Runnable
    {
        final ImageDownloader downloader;
        final URI uri;
        final int requestId;

        DownloadTask(ImageDownloader downloader, URI uri, int requestId)
        {
            this.downloader = downloader;
            this.uri = uri;
            this.requestId = requestId;
        }

        @Override
        public void run()
        {
            // deliver is called on every run, with a null bitmap on failure, so each request id
            // receives a reply.
            downloader.delivery.deliver(uri, downloader.fetch(uri), requestId);
        }
    }
}
