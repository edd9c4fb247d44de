package com.apptimize;

import android.view.View;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;

/**
 * Runs an intercepted app method and records each call with its result.
 */
final class DeviceProbeRunner
{
    private static final String TAG = DeviceProbeRunner.class.getSimpleName();

    /**
     * Calls the method on the target with as many of the arguments as it takes, then records the call.
     */
    static Object invoke(Object target, Method method, Object arg0, Object arg1, Object arg2, Object arg3, Object arg4, Object arg5, Object arg6, Object arg7)
    {
        Object[] all = { arg0, arg1, arg2, arg3, arg4, arg5, arg6, arg7 };
        Object[] args = Arrays.copyOf(all, method.getParameterTypes().length);
        Object result;
        try
        {
            result = method.invoke(target, args);
        }
        catch (IllegalAccessException e)
        {
            throw new IllegalStateException(e);
        }
        catch (InvocationTargetException e)
        {
            Throwable cause = e.getCause();
            if (cause instanceof RuntimeException)
            {
                throw (RuntimeException) cause;
            }
            if (cause instanceof Error)
            {
                throw (Error) cause;
            }
            throw new IllegalStateException(cause);
        }
        return new ReflectiveInvocation(method, target, result, args).call();
    }

    /**
     * Records a finished call and gives back its result. A setter called on a view shown keeps the view's override.
     */
    static Object dispatch(Object thisObj, Method method, Object result, Object[] args)
    {
        Logger.verbose(TAG, method.getDeclaringClass().getName() + '.' + method.getName() + Arrays.toString(args));
        FragmentTracker tracker = FragmentTracker.running;
        if (tracker != null && thisObj instanceof View)
        {
            tracker.overrideValue((View) thisObj, method);
        }
        return result;
    }
}
