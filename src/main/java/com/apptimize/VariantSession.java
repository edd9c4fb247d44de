package com.apptimize;

import java.util.List;

/**
 * Gives the identifiers of the variants of a session.
 */
interface VariantSession
{
    List<MapComparator> getVariants();
}
