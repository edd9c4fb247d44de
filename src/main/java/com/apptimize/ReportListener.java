package com.apptimize;

import org.json.JSONObject;

/**
 * Receives the error reports built by {@link JsonLogger}.
 */
interface ReportListener
{
    void send(JSONObject report);
}
