package com.apptimize;

/**
 * Holds the variant being walked, if any.
 */
interface VariantHolder
{
    Variant getVariant();
}
