package com.apptimize;

/**
 * Base64 text for binary data, without line breaks.
 */
class Base64
{
    static String encode(byte[] data)
    {
        return android.util.Base64.encodeToString(data, android.util.Base64.NO_WRAP);
    }

    /**
     * @throws IllegalArgumentException if the text is not valid Base64
     */
    static byte[] decode(String text)
    {
        return android.util.Base64.decode(text, android.util.Base64.DEFAULT);
    }
}
