package com.apptimize;

/**
 * The kind of value a condition holds, decided by its operator.
 */
public enum ValueType
{
    STRING,
    HAS_VALUE_IN_SET,
    HAS_ANY_VALUE,
    HASHES,
    NESTED_CONDITIONS,
    ATTRIBUTE_CHECK,
    EVALUATION_ERROR
}
