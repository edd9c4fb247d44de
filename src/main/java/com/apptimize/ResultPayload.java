package com.apptimize;

/**
 * A result handed to a {@link ResultListener}.
 */
interface ResultPayload
{
}
