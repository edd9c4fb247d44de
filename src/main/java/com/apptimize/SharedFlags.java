/*
 * Holds one static boolean flag that any code in the package can read or set, defaulting to false.
 */
package com.apptimize;

class SharedFlags
{
    static boolean value;
}
