/*
 * A public holder of one package-visible static boolean, false until set.
 */
package com.apptimize;

public class GlobalState
{
    static boolean flag;
}
