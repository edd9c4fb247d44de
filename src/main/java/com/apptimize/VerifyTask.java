package com.apptimize;

import android.content.Context;

import java.net.HttpURLConnection;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Asks the server for the app keys it knows; sets {@code verified} only when this app's key is among them.
 * A failed, skipped or unanswered request leaves it false (ApiClient calls back before it returns).
 */
final class VerifyTask implements Runnable
{
    private static final String[] urls = { "" };

    final String appKey;
    final ApiClient apiClient;
    final Context context;
    final ProxyConfig proxyConfig;
    final AtomicBoolean verified;

    VerifyTask(String appKey, ApiClient apiClient, Context context, ProxyConfig proxyConfig, AtomicBoolean verified)
    {
        this.appKey = appKey;
        this.apiClient = apiClient;
        this.context = context;
        this.proxyConfig = proxyConfig;
        this.verified = verified;
    }

    @Override
    public void run()
    {
        apiClient.requestKeys(urls[0], new ResponseCallback<Set<String>>()
        {
            @Override
            public void onSkipped()
            {
            }

            @Override
            public void onSuccess(Set<String> keys, HttpURLConnection conn)
            {
                verified.set(keys != null && keys.contains(appKey));
            }

            @Override
            public void onFailure()
            {
            }

            @Override
            public void onNotModified()
            {
            }
        });
    }
}
