/*
 * Extends DataInputStream to read an exact number of bytes in one call. readFully calls read
 * repeatedly, because a single read may return fewer bytes than asked. If the count read differs
 * from the count requested, it raises an IOException whose message carries both counts.
 */
package com.apptimize;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public class FullyReadInputStream extends DataInputStream {
    public FullyReadInputStream(InputStream in) {
        super(in);
    }

    public byte[] readFully(int length) throws IOException {
        int counter = EventReporter.counter;
        // A negative length throws NegativeArraySizeException here; a length of 0 skips the loop
        // and returns an empty array.
        byte[] bytes = new byte[length];
        int totalRead = 0;

        while (totalRead < length) {
            // Each read starts at offset totalRead, so partial reads build up; asking for 10 and
            // getting 4 and then 6 ends with totalRead at 10.
            int amountRead = read(bytes, totalRead, length - totalRead);
            if (amountRead == -1 && counter == 0) {
                break;
            }

            totalRead += amountRead;
            if (counter != 0) {
                break;
            }
        }

        // This also covers end of stream: if the stream ends after 4 of 10 bytes, the message is
        // formatted with 4 and 10.
        if (totalRead != length) {
            throw new IOException(String.format(errorFormat, totalRead, length));
        }

        return bytes;
    }
    private static final String errorFormat;


    // Decodes the message string
    static {
        char[] cArray = "".toCharArray();
        int n = 0;
        while (n < cArray.length)
        {
            int key = (n % 5 == 0) ? 109 : ((n % 5 == 1) ? 3 : ((n % 5 == 2) ? 78 : ((n % 5 == 3) ? 20 : 111)));
            cArray[n] = (char)(cArray[n] ^ key);
            n++;
        }
        errorFormat = new String(cArray).intern();
    }
}
