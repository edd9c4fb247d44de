package com.apptimize;

import java.util.HashMap;
import java.util.Map;

/**
 * Small map and value helpers, and the id of this SDK build.
 */
final class Maps
{
    /** Null-safe equality (maps compare entry by entry). */
    static boolean equal(Object a, Object b)
    {
        return a == null ? b == null : a.equals(b);
    }

    static <V> Map<String, V> castValues(Map<?, ?> map, Class<V> type)
    {
        Map<String, V> result = new HashMap<String, V>();
        for (Map.Entry<?, ?> entry : map.entrySet())
        {
            result.put(String.valueOf(entry.getKey()), type.cast(entry.getValue()));
        }
        return result;
    }

    static int countNonNull(Object... values)
    {
        int count = 0;
        for (Object value : values)
        {
            if (value != null)
            {
                count++;
            }
        }
        return count;
    }

    /**
     * The id of this SDK build: the version in the library's package manifest where one is set,
     * else a hash of the SDK's own class names.
     */
    static String currentId()
    {
        Package pkg = Maps.class.getPackage();
        if (pkg != null && pkg.getImplementationVersion() != null)
        {
            return pkg.getImplementationVersion();
        }
        return Integer.toHexString((ApptimizeCore.class.getName() + ExperimentManager.class.getName()).hashCode());
    }
}
