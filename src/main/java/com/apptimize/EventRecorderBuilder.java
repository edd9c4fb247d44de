/*
 * Gathers named methods of a SyncCallbacks target, then builds an EventRecorder over them and
 * registers it with the controller, using the target's class name as channel.
 */
package com.apptimize;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

/**
 * Collects the methods of a target that other processes may replay, and builds its recorder.
 */
class EventRecorderBuilder
{
    private final SyncCallbacks target;
    private final Map<String, Method> methods = new HashMap<String, Method>();

    EventRecorderBuilder(SyncCallbacks target)
    {
        this.target = target;
    }

    public EventRecorderBuilder withCallback(String name, Method method)
    {
        // setAccessible lets the recorder call non-public methods; reusing a name replaces the
        // earlier method.
        method.setAccessible(true);
        methods.put(name, method);
        return this;
    }

    public EventRecorder build(ServiceStateController controller)
    {
        String channel = target.getClass().getName();
        EventRecorder recorder = new EventRecorder(target, controller, channel, methods);
        controller.register(channel, recorder);
        return recorder;
    }
}
