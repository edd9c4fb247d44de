package com.apptimize;

/**
 * A code-block experiment's event: names the method of the ApptimizeTest to run.
 */
public class ExperimentEndEvent extends ExperimentEvent
{
    private final String methodName;

    ExperimentEndEvent(String testName, String methodName, boolean disabled, String key, Object value)
    {
        super(testName, key, value, disabled);
        this.methodName = methodName;
    }

    public String getMethodName()
    {
        return methodName;
    }
}
