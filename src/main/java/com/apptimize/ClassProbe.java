package com.apptimize;

import android.content.res.Resources;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The app methods that rewritten app code calls through {@link ObjectInvoker}, by the id they were given.
 */
final class ClassProbe
{
    private static final Map<Long, Method> methods = new ConcurrentHashMap<Long, Method>();

    static void register(long id, Method method)
    {
        method.setAccessible(true);
        methods.put(id, method);
    }

    static Method resolve(Long id)
    {
        Method method = methods.get(id);
        if (method == null)
        {
            // before setup: the editable properties' records give the ids
            new NodeProperties(Resources.getSystem(), null);
            method = methods.get(id);
        }
        if (method == null)
        {
            throw new IllegalArgumentException(String.valueOf(id));
        }
        return method;
    }
}
