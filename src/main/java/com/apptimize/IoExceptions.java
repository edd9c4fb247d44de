/*
 * Wraps any throwable as the cause of a new IOException.
 */
package com.apptimize;

import java.io.IOException;

final class IoExceptions
{
    static IOException withCause(Throwable cause)
    {
        return new IOException(cause);
    }
}
