package com.apptimize;

/**
 * A config node whose being enabled a {@link RuleEvaluator} decides.
 */
public interface EvaluationTarget
{
}
