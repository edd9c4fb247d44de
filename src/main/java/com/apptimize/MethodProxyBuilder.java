package com.apptimize;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executor;

/**
 * Collects the methods of a target that may be called from any thread, and builds a proxy
 * that runs them on the given thread.
 */
class MethodProxyBuilder
{
    private final Object target;
    private final Map<String, Method> methods = new HashMap<String, Method>();

    MethodProxyBuilder(Object target)
    {
        this.target = target;
    }

    public MethodProxyBuilder method(String name, Method method)
    {
        method.setAccessible(true);
        methods.put(name, method);
        return this;
    }

    public MethodProxy build(Executor thread)
    {
        return new MethodProxy(target, methods, thread);
    }
}
