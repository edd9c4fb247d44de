package com.apptimize;

/**
 * A method call being replayed on a recorder's target.
 */
class Invocation
{
    final String methodName;
    final Object[] args;

    Invocation(String methodName, Object[] args)
    {
        this.methodName = methodName;
        this.args = args;
    }
}
