package com.apptimize;

import java.util.Map;

/**
 * Told when an experiment is looked up and when an event is tracked.
 */
interface TrackingListener
{
    void onExperimentAccessed(long experimentId);

    void onEvent(String eventName, EventType eventType, Map<String, Object> properties);
}
