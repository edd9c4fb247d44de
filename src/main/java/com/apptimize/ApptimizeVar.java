package com.apptimize;

/**
 * A dynamic variable: its value comes from the experiment the user is in, else its default.
 */
public class ApptimizeVar<T>
{
    final String name;
    final Class<T> type;
    final T defaultValue;
    final String expectedString;

    ApptimizeVar(String name, Class<T> type, T defaultValue, String expectedString)
    {
        this.name = name;
        this.type = type;
        this.defaultValue = defaultValue;
        this.expectedString = expectedString;
        VariableRegistry.register(name, this);
    }

    public static <T> ApptimizeVar<T> create(String name, Class<T> type, T defaultValue)
    {
        return new ApptimizeVar<T>(name, type, defaultValue, null);
    }

    /** The value for this user (through the running SDK), or the default. */
    public T value()
    {
        return Apptimize.getVariableValue(this);
    }
}
