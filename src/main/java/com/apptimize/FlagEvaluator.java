/*
 * Decides a boolean for an evaluation target by starting from the default value and letting each
 * later check override the earlier ones.
 */
package com.apptimize;

class FlagEvaluator extends RuleEvaluator<EvaluationTarget, Boolean> {
    ExperimentIdFilter idFilter;
    ForwardingStage forwardingStage;
    ConfigSource source;

    public FlagEvaluator() {
        super(EvaluationTarget.class, true);
    }

    @Override
    protected Boolean evaluate(EvaluationTarget target) {
        // A filter override ends evaluation at once, but only for user-state targets; device
        // targets fall through to the checks below.
        if (idFilter.hasOverride() && target instanceof UserStateTarget) {
            return idFilter.getOverride();
        }

        boolean result = getDefaultValue().booleanValue();

        if (!source.isEnabled()) {
            result = false;
        }

        if (target instanceof DeviceTarget && !forwardingStage.isAllowed().booleanValue()) {
            result = false;
        }

        // The two force-enable checks come after the two disabling checks, so forcing wins; for
        // example, a disabled source with a force-enabled filter still yields true.
        if (source.isForceEnabled()) {
            result = true;
        }

        if (idFilter.isForceEnabled().booleanValue()) {
            result = true;
        }

        return result;
    }

    /**
     * Whether the node being walked is enabled.
     */
    public boolean isEnabled() {
        return currentValue().booleanValue();
    }
}
