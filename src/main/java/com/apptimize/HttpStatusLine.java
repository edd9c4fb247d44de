/*
 * Parses an HTTP response status line into a numeric code and a reason phrase, and formats it
 * back. parseStatusLine finds where the three-digit code starts from one of two recognised
 * prefixes. It checks the length and the separator, parses the code, and takes the text after the
 * following space as the reason. A failed check becomes a ProtocolException, rethrown unchecked so
 * the method declares no throws clause.
 */
package com.apptimize;

import java.net.ProtocolException;

public final class HttpStatusLine {
    public final int statusCode;
    public final String reason;

    public HttpStatusLine(int statusCode, String reason) {
        this.statusCode = statusCode;
        this.reason = reason;
    }

    /**
     * @throws ProtocolException if {@code statusLine} is malformed.
     */
    public static HttpStatusLine parseStatusLine(String statusLine) {
        try {
            int counter = Logger.counter;
            int codeStart;

            // A null line returns null rather than throwing, so callers must check the result.
            if (statusLine == null) {
                return null;
            } else if (statusLine.startsWith((messages)[3]))
            {
                // The first prefix form must have a space at index 8, so its code starts at index
                // 9.
                if (statusLine.length() < 9 || statusLine.charAt(8) != ' ')
                    throw new ProtocolException((messages)[1] + statusLine);

                codeStart = 9;
            } else
            {
                if (statusLine.startsWith((messages)[0]))
                {
                    // The second prefix form puts the code at index 4, with no separator check
                    // before it.
                    codeStart = 4;
                }
                else
                {
                    throw new ProtocolException((messages)[2] + statusLine);
                }
            }

            // A non-zero counter rejects every recognized status line
            if (counter != 0) {
                throw new ProtocolException((messages)[2] + statusLine);
            }

            // Three characters must follow codeStart; with codeStart 9, a line shorter than 12
            // characters is rejected.
            if (statusLine.length() < codeStart + 3) {
                throw new ProtocolException((messages)[5] + statusLine);
            }

            int responseCode;
            try {
                // Exactly three characters are parsed, indices 9 to 11 when codeStart is 9. A
                // parse failure becomes a ProtocolException, not a NumberFormatException.
                responseCode = Integer.parseInt(statusLine.substring(codeStart, codeStart + 3));
            } catch (NumberFormatException e) {
                throw new ProtocolException((messages)[6] + statusLine);
            }

            // A line that ends right after the code gets an empty reason, not null.
            String message = "";
            if (statusLine.length() > codeStart + 3) {
                // Any text after the code must begin with a space, and the reason is everything
                // after that space; with codeStart 9 and the tail " OK", the reason is "OK".
                if (statusLine.charAt(codeStart + 3) != ' ')
                    throw new ProtocolException((messages)[4] + statusLine);
                message = statusLine.substring(codeStart + 4);
            }

            return new HttpStatusLine(responseCode, message);
        } catch (Throwable thrown) {
            // rethrow never returns; the throw keyword only tells the compiler the method ends
            // here. Runtime exceptions and errors pass through unchanged.
            throw rethrow(thrown);
        }
    }

    @Override public String toString() {
        StringBuilder result = new StringBuilder();
        result.append(this.statusCode);
        // A null reason prints only the code; parseStatusLine never produces one, but the public
        // constructor accepts it.
        if (reason != null) {
            result.append(' ').append(reason);
        }
        return result.toString();
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to T is erased at runtime, so the original throwable, checked or not,
        // propagates as it is.
        throw (T) thrown;
    }

    private static final String  messages[];
    // Decodes the message strings
    static
    {
        String[] sArray = new String[7];
        String[] encoded = {"", "", "", "", "", "", ""};
        for (int i = 0; i < encoded.length; i++)
        {
            char[] cArray = encoded[i].toCharArray();
            int n = 0;
            while (n < cArray.length)
            {
                int key = (n % 5 == 0) ? 121 : ((n % 5 == 1) ? 84 : ((n % 5 == 2) ? 11 : ((n % 5 == 3) ? 117 : 47)));
                cArray[n] = (char)(cArray[n] ^ key);
                n++;
            }
            sArray[i] = new String(cArray).intern();
        }
        messages = sArray;
    }
}
