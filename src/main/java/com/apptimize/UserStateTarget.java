package com.apptimize;

/**
 * A node the user's state (overrides) can switch on or off.
 */
public interface UserStateTarget extends EvaluationTarget
{
}
