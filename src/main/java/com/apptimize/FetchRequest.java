package com.apptimize;

import java.io.InputStream;

/**
 * A plain request whose caller reads the connection (status and headers); the given key goes in the optional header.
 */
class FetchRequest extends ResponseParser<byte[]>
{
    private static final String[] strings = new String[] { "" };

    FetchRequest(ApiClient client, String url, String apiKey)
    {
        super(client, null);
        this.url = url;
        this.headerValue = apiKey;
        this.description = strings[0];
    }

    @Override
    public byte[] parse(InputStream stream)
    {
        return CryptoUtil.readAllBytes(stream);
    }
}
