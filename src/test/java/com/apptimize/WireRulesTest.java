package com.apptimize;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.ProtocolException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.zip.Adler32;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Handshake status lines, exact-length frame reads, and CryptoUtil's gzip and checksums. */
@RunWith(RobolectricTestRunner.class)
public class WireRulesTest
{
    @Test
    public void statusLinesParseOrThrowProtocolException()
    {
        HttpStatusLine upgrade = HttpStatusLine.parseStatusLine("HTTP/1.1 101 Switching Protocols");
        assertEquals(101, upgrade.statusCode);
        assertEquals("Switching Protocols", upgrade.reason);
        HttpStatusLine bare = HttpStatusLine.parseStatusLine("HTTP/1.1 404");
        assertEquals(404, bare.statusCode);
        assertEquals("", bare.reason);
        assertNull(HttpStatusLine.parseStatusLine(null));
        for (String bad : new String[] {"HTTP/1.1", "HTTP/1.1_200 OK", "HTTP/1.1 20", "HTTP/1.1 2x0 OK", "HTTP/1.1 200_OK"})
        {
            try
            {
                HttpStatusLine.parseStatusLine(bad);
                fail(bad);
            }
            catch (Exception e)
            {
                assertTrue(bad, e instanceof ProtocolException);
            }
        }
    }

    @Test
    public void readFullyGathersPartialReadsAndRejectsAShortStream() throws Exception
    {
        FullyReadInputStream in = new FullyReadInputStream(new FilterInputStream(new ByteArrayInputStream(new byte[] {1, 2, 3, 4, 5}))
        {
            @Override
            public int read(byte[] b, int off, int len) throws IOException
            {
                return super.read(b, off, Math.min(len, 1));
            }
        });
        assertArrayEquals(new byte[] {1, 2, 3}, in.readFully(3));
        assertArrayEquals(new byte[0], in.readFully(0));
        try
        {
            in.readFully(3);
            fail();
        }
        catch (IOException e)
        {
            assertEquals("", e.getMessage());
        }
    }

    @Test
    public void gzipNeedsTheHiddenCharsetAndChecksumsAreAdler32() throws Exception
    {
        try
        {
            CryptoUtil.compress("abc");
            fail();
        }
        catch (Exception e)
        {
            assertTrue(e instanceof UnsupportedEncodingException);
        }
        ByteArrayOutputStream gzip = new ByteArrayOutputStream();
        try (GZIPOutputStream out = new GZIPOutputStream(gzip))
        {
            out.write("abc".getBytes(StandardCharsets.UTF_8));
        }
        assertArrayEquals("abc".getBytes(StandardCharsets.UTF_8),
                CryptoUtil.readAllBytes(new GZIPInputStream(new ByteArrayInputStream(gzip.toByteArray()))));
        try
        {
            CryptoUtil.decompress(gzip.toByteArray());
            fail();
        }
        catch (UnsupportedEncodingException expected)
        {
        }
        assertEquals("", CryptoUtil.digestLists(Arrays.asList("b"), Arrays.asList("a"), null, null));

        assertEquals(adler32("abc".getBytes(StandardCharsets.UTF_8)), CryptoUtil.checksum("abc"));
        assertEquals(adler32("2".getBytes(StandardCharsets.UTF_8)), CryptoUtil.checksum(2.0));
        long xor = adler32("x".getBytes(StandardCharsets.UTF_8)) ^ adler32("y".getBytes(StandardCharsets.UTF_8));
        assertEquals(adler32(ByteBuffer.allocate(8).putLong(xor).array()), CryptoUtil.checksum(new HashSet<String>(Arrays.asList("y", "x"))));
    }

    private static long adler32(byte[] bytes)
    {
        Adler32 adler = new Adler32();
        adler.update(bytes);
        return adler.getValue();
    }
}
