/*
 * Gathers an owner and its named callback methods, then builds a ConfigRecorder bound to an
 * executor.
 */
package com.apptimize;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executor;

/**
 * Builds a ConfigRecorder: the owner and its named callbacks.
 */
class ConfigRecorderBuilder
{
    private final Object owner;
    private final Map<String, Method> callbacks = new HashMap<String, Method>();

    ConfigRecorderBuilder(Object owner)
    {
        this.owner = owner;
    }

    ConfigRecorderBuilder withCallback(String name, Method method)
    {
        // Lets private or package methods of the owner be invoked later.
        method.setAccessible(true);
        // A second method under the same name replaces the first.
        callbacks.put(name, method);
        return this;
    }

    ConfigRecorder build(Executor queue)
    {
        // The recorder copies this map, so the builder can keep being used afterwards.
        return new ConfigRecorder(owner, callbacks, queue);
    }
}
