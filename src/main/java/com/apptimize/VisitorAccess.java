package com.apptimize;

/**
 * Marker type of the package-visible {@link ReportingVisitor} constructor.
 */
final class VisitorAccess
{
    private VisitorAccess()
    {
    }
}
