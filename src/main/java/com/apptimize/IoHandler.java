/*
 * Maps each image URI to a cache file in one directory and writes byte arrays to those files. The
 * file name is a name-based UUID of the URI's UTF-8 text, so the same URI always gets the same
 * file, and the name holds none of the URI's own characters. The index file is named after this
 * class.
 */
package com.apptimize;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URI;
import java.nio.charset.Charset;
import java.util.UUID;

/**
 * The image cache's files: one per image URI, and an index of the loaded URIs.
 */
public class IoHandler
{
    private final File directory;

    public IoHandler(File directory)
    {
        this.directory = directory;
    }

    File fileFor(URI uri)
    {
        return new File(directory, UUID.nameUUIDFromBytes(uri.toString().getBytes(Charset.forName("UTF-8"))).toString());
    }

    File indexFile()
    {
        return new File(directory, IoHandler.class.getSimpleName());
    }

    void write(File file, byte[] data) throws IOException
    {
        // This makes sure the directory exists before each write; its result is ignored, so an
        // existing directory is not an error.
        directory.mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        try
        {
            out.write(data);
        }
        finally
        {
            out.close();
        }
    }
}
