package com.apptimize;

/**
 * Reads the parts of an ApptimizeVar for the SDK.
 */
final class VariableAccessor
{
    static Object getDefault(ApptimizeVar<?> var)
    {
        return var.defaultValue;
    }

    static String getName(ApptimizeVar<?> var)
    {
        return var.name;
    }

    /** The type name an experiment's value must have for this variable. */
    static String getExpectedType(ApptimizeVar<?> var)
    {
        return getTypeName(var);
    }

    static String getExpectedString(ApptimizeVar<?> var)
    {
        return var.expectedString;
    }

    static String getTypeName(ApptimizeVar<?> var)
    {
        return var.type.getSimpleName();
    }

    /** The value the app declared for the variable (what the dashboard is shown). */
    static Object getValue(ApptimizeVar<?> var)
    {
        return var.defaultValue;
    }
}
