package com.apptimize;

import java.io.InputStream;

import org.json.JSONObject;

/**
 * Uploads a batch of events (sent gzipped) and reads the JSON reply.
 */
class EventsRequest extends ResponseParser<JSONObject>
{
    private static final String[] strings = new String[] { "" };

    EventsRequest(ApiClient client, String url, String requestData)
    {
        super(client, requestData);
        this.url = url;
        this.description = strings[0];
    }

    @Override
    public JSONObject parse(InputStream stream)
    {
        return ApiClient.parseJson(client, stream);
    }
}
