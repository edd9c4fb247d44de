package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Gathers the parameters of the events a config sends, to be handed on as one list.
 */
public class ExposureCollector
{
    private final List<Map<String, Object>> exposures = new ArrayList<Map<String, Object>>();

    private ExposureCollector()
    {
    }

    public static ExposureCollector create()
    {
        return new ExposureCollector();
    }

    public synchronized void add(Map<String, Object> parameters)
    {
        exposures.add(parameters);
    }

    public synchronized List<Map<String, Object>> build()
    {
        return Collections.unmodifiableList(new ArrayList<Map<String, Object>>(exposures));
    }
}
