package com.apptimize;

/**
 * The SDK settings read from the app (its api key).
 */
final class ConfigData
{
    private String apiKey;

    String getApiKey()
    {
        return apiKey;
    }

    void setApiKey(String apiKey)
    {
        this.apiKey = apiKey;
    }
}
