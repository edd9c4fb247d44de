/*
 * Tests two wire helpers: HttpStatusLine.parseStatusLine, which takes a status line apart into
 * code and reason or throws ProtocolException, and FullyReadInputStream.readFully, which must
 * return exactly the requested number of bytes.
 */
package com.apptimize;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.net.ProtocolException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Handshake status lines and exact-length frame reads. */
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
        // Rejected cases: no code, a separator other than a space, a code with only two digits, a
        // non-digit in the code, and no space before the reason.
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
        // The wrapper returns at most one byte per read, so readFully has to loop to gather a
        // frame.
        FullyReadInputStream in = new FullyReadInputStream(new FilterInputStream(new ByteArrayInputStream(new byte[] {1, 2, 3, 4, 5}))
        {
            @Override
            public int read(byte[] b, int off, int len) throws IOException
            {
                return super.read(b, off, Math.min(len, 1));
            }
        });
        // Three one-byte reads give {1,2,3}, and a zero length gives an empty array without
        // reading.
        assertArrayEquals(new byte[] {1, 2, 3}, in.readFully(3));
        assertArrayEquals(new byte[0], in.readFully(0));
        try
        {
            // Only two of the five bytes are left, so the request for three throws IOException
            // with an empty message.
            in.readFully(3);
            fail();
        }
        catch (IOException e)
        {
            assertEquals("", e.getMessage());
        }
    }
}
