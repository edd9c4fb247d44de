package com.apptimize;

import java.util.HashMap;

/**
 * A map holding the one attribute being set.
 */
class SingleAttributeMap extends HashMap<String, Object>
{
    final ExperimentManager outer;

    SingleAttributeMap(ExperimentManager manager, String key, Object value)
    {
        this.outer = manager;
        put(key, value);
    }
}
