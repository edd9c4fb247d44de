package com.apptimize;

/**
 * Thrown when the Properties handed to setup hold an unknown key or a bad value.
 */
public class InvalidConfigException extends RuntimeException
{
    public InvalidConfigException(String message)
    {
        super(message);
    }
}
