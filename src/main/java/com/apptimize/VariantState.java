package com.apptimize;

/**
 * Counter shared by the variant sources; it stays 0.
 */
final class VariantState
{
    static int counter;
}
