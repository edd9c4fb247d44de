package com.apptimize;

import java.io.IOException;
import java.io.InputStream;

/**
 * One request of the ApiClient: where it goes, its log label, its optional header value and body,
 * and how its response is read.
 */
abstract class ResponseParser<T>
{
    final ApiClient client;
    String url;
    String description;
    String headerValue;
    final String requestBody;

    ResponseParser(ApiClient client, String requestBody)
    {
        this.client = client;
        this.requestBody = requestBody;
    }

    public abstract T parse(InputStream stream) throws IOException;
}
