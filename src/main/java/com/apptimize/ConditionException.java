package com.apptimize;

/**
 * A config document or condition that cannot be used.
 */
public class ConditionException extends RuntimeException
{
    public ConditionException(String message)
    {
        super(message);
    }
}
