package com.apptimize;

/**
 * A node that runs only where the device allows it.
 */
public interface DeviceTarget extends EvaluationTarget
{
}
