/*
 * Runs an owner's reflectively registered callbacks by name, each call queued as a task on the
 * given executor rather than run on the caller's thread. ConfigRecorderBuilder collects the
 * methods, and call() posts a CallbackTask that invokes the method on the owner with one string
 * argument.
 */
package com.apptimize;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executor;

/**
 * Runs the owner's named callbacks on the owner's queue.
 */
class ConfigRecorder
{
    static final String TAG = ConfigRecorder.class.getSimpleName();

    final Object owner;
    final Map<String, Method> callbacks;
    final Executor queue;

    ConfigRecorder(Object owner, Map<String, Method> callbacks, Executor queue)
    {
        this.owner = owner;
        // The map is copied, so later changes to the builder's map do not reach this recorder.
        this.callbacks = new HashMap<String, Method>(callbacks);
        this.queue = queue;
    }

    /** Runs the callback registered under the name with the argument, on the queue. */
    void call(String name, String argument)
    {
        // The lookup happens now, on the caller's thread; the invocation happens later on the
        // queue.
        queue.execute(new CallbackTask(this, callbacks.get(name), argument));
    }

    static class CallbackTask implements Runnable
    {
        final ConfigRecorder recorder;
        final Method method;
        final String argument;

        CallbackTask(ConfigRecorder recorder, Method method, String argument)
        {
            this.recorder = recorder;
            this.method = method;
            this.argument = argument;
        }

        @Override
        public void run()
        {
            try
            {
                // The method is invoked on the recorder's owner with the single string argument.
                method.invoke(recorder.owner, argument);
            }
            catch (IllegalAccessException e)
            {
                Logger.error(TAG, method.getName(), e);
            }
            catch (InvocationTargetException e)
            {
                Logger.error(TAG, method.getName(), e);
            }
        }
    }
}
