/*
 * Holds one package-visible static int, zero until something assigns it.
 */
package com.apptimize;

public class DispatchState
{
    static int flag;
}
