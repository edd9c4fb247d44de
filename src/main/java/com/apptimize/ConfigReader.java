/*
 * Turns a config stream into a JSONObject: all bytes are read, decoded to text with the charset
 * named by strings[0], and parsed.
 */
package com.apptimize;

import java.io.IOException;
import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads a downloaded config as a JSON object.
 */
class ConfigReader
{
    private static final String[] strings = new String[] { "" };

    JSONObject parse(InputStream stream) throws ConfigParseException
    {
        try
        {
            return new JSONObject(new String(CryptoUtil.readAllBytes(stream), strings[0]));
        }
        catch (IOException | JSONException e)
        {
            throw new ConfigParseException(e);
        }
    }
}
