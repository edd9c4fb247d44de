/*
 * A package-private holder of one static int, zero until set.
 */
package com.apptimize;

class FlowControl
{
    static int state;
}
