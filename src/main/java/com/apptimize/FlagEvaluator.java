package com.apptimize;

class FlagEvaluator extends RuleEvaluator<EvaluationTarget, Boolean> {
    private userStateType userState;
    private deviceInfoType deviceInfo;
    private ConfigSource settings;

    public FlagEvaluator() {
        super(EvaluationTarget.class, true);
    }

    @Override
    protected Boolean evaluate(EvaluationTarget messageInstance) {
        if (userState.hasOverride() && messageInstance instanceof UserStateTarget) {
            return userState.getOverride();
        }

        boolean result = getDefaultValue().booleanValue();

        if (!settings.isEnabled()) {
            result = false;
        }

        if (messageInstance instanceof DeviceTarget && !deviceInfo.isAllowed().booleanValue()) {
            result = false;
        }

        if (settings.isForceEnabled()) {
            result = true;
        }

        if (userState.isForceEnabled().booleanValue()) {
            result = true;
        }

        return result;
    }
}
