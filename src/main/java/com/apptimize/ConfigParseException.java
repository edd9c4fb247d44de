package com.apptimize;

/**
 * A config or stored state could not be read.
 */
class ConfigParseException extends Exception
{
    ConfigParseException(Throwable cause)
    {
        super(cause);
    }
}
