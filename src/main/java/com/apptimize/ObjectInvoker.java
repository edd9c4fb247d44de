/*
 * Static entry point that resolves a numeric id through ClassProbe and passes the target and eight
 * arguments unchanged to DeviceProbeRunner.invoke.
 */
package com.apptimize;

public class ObjectInvoker {
	public static Object invoke(Object target, long id, Object arg0, Object arg1, Object arg2,
	                            Object arg3, Object arg4, Object arg5, Object arg6, Object arg7)
	{
		// The id is boxed with Long.valueOf because resolve takes an object rather than a
		// primitive.
		return DeviceProbeRunner.invoke(target, ClassProbe.resolve(Long.valueOf(id)), arg0, arg1, arg2, arg3, arg4, arg5, arg6, arg7);
	}
}
