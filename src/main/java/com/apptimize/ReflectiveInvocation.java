/*
 * Callable that captures a reflective Method, its receiver, a result object and arguments. On call
 * it logs the method under a tag built at class load, then passes all four to
 * DeviceProbeRunner.dispatch and returns what that call returns.
 */
package com.apptimize;

import java.lang.reflect.Method;
import java.util.concurrent.Callable;

/**
 * Implements the raw Callable type, so call returns a plain Object that callers must cast.
 */
final class ReflectiveInvocation implements Callable
{
    private static final String logTag = unmask("");

    final Method    method;
    final Object    thisObj;
    final Object    result;
    final Object[]  args;

    // The log text is stored masked and unmasked once when the class is loaded.
    private static String unmask(String masked)
    {
        // XORs each character with one of five keys chosen by position modulo 5; interning lets
        // equal results share one instance.
        char[] chars = masked.toCharArray();
        for(int position = 0; position < chars.length; position++)
        {
            int key;
            switch(position % 5)
            {
                case 0:
                    key = 21;
                    break;
                case 1:
                    key = 49;
                    break;
                case 2:
                    key = 125;
                    break;
                case 3:
                    key = 38;
                    break;
                default:
                    key = 1;
                    break;
            }
            chars[position] = (char) (chars[position] ^ key);
        }
        return new String(chars).intern();
    }

    ReflectiveInvocation(Method method, Object thisObj, Object result, Object[] args)
    {
        this.method  = method;
        this.thisObj = thisObj;
        this.result  = result;
        this.args    = args;
    }

    @Override
    public Object call()
    {
        // The log line comes before dispatch, so it is written even when dispatch then throws.
        FileLogger.logValue(logTag, method);

        return DeviceProbeRunner.dispatch(thisObj, method, result, args);
    }
}
