package com.apptimize;

import java.util.Set;

/**
 * Told the outcome of fetching the names listed at one url.
 */
interface FetchListener
{
    void onSuccess(String url, Set<String> names);

    void onFailure(String url);
}
