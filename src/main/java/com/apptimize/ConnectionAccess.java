package com.apptimize;

/**
 * Marker argument of the package-visible ResponseListener constructor.
 */
final class ConnectionAccess
{
    private ConnectionAccess()
    {
    }
}
