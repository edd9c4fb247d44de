/*
 * Queues reflective calls onto an executor. The constructor takes a snapshot of a name-to-method
 * map and the executor; each invoke looks up the method by name on the caller's thread, then runs
 * it against the target on the executor. Failures are logged instead of thrown, because the caller
 * has already returned by then.
 */
package com.apptimize;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executor;

/**
 * Runs registered methods of a target on the thread it was built for.
 */
class MethodProxy
{
    private static final String TAG = MethodProxy.class.getSimpleName();

    private final Object target;
    private final Map<String, Method> methodsByName;
    private final Executor thread;

    MethodProxy(Object target, Map<String, Method> methods, Executor thread)
    {
        this.target = target;
        // A copy wrapped as unmodifiable, so later changes to the map that was passed in do not
        // alter this proxy's methods.
        this.methodsByName = Collections.unmodifiableMap(new HashMap<String, Method>(methods));
        this.thread = thread;
    }

    public void invoke(final String methodName, final Object... params)
    {
        final Method method = methodsByName.get(methodName);
        thread.execute(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    method.invoke(target, params);
                }
                catch (IllegalAccessException e)
                {
                    Logger.error(TAG, methodName, e);
                }
                catch (InvocationTargetException e)
                {
                    // Logs the exception that the invoked method itself threw, not the reflection
                    // wrapper around it.
                    Logger.error(TAG, methodName, e.getCause());
                }
            }
        });
    }
}
