package com.apptimize;

import java.util.List;
import java.util.Map;

/**
 * Receives the event parameters collected from an applied config.
 */
public interface ExposureHandler
{
    void handle(List<Map<String, Object>> exposures);
}
