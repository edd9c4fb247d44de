/*
 * A public holder of one package-visible static int, zero until set.
 */
package com.apptimize;

public class FlowSwitch
{
    static int state;
}
