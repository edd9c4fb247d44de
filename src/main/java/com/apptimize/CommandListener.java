package com.apptimize;

import org.json.JSONObject;

/**
 * Receives the dashboard commands that the {@link EventReporter} does not handle itself.
 */
public interface CommandListener
{
    void onMetadataChanged();

    void onPreviewRequest(JSONObject command);

    void onViewRequest(JSONObject command);

    void onHighlightRequest(JSONObject command);

    void onScreenshotRequest(JSONObject command);

    void onVariantUpdate(JSONObject command);

    void onEditRequest(JSONObject command);
}
