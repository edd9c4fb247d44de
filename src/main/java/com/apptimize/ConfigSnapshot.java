/*
 * Immutable-looking holder for one evaluation result: the constructor stores each given collection
 * as is and every getter returns that same object, so no copies are made. Changes the caller makes
 * to the maps, sets or list after construction show through the getters.
 */
package com.apptimize;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The result of evaluating a stored config: the enrolled and other experiments, result counts, applied tests,
 * dependent keys and exposures.
 */
public class ConfigSnapshot
{
    private final StoredState state;
    /**
     * Keyed by experiment name and returned by enrolledExperiments().
     */
    private final Map<String, ExperimentEvent> activeVariants;
    /**
     * Returned by otherExperiments(), for experiments outside the enrolled map.
     */
    private final Map<String, ExperimentEvent> prevVariants;
    private final Map<String, Long> experimentIds;
    private final Set<Long> appliedTests;
    private final Set<String> dependentKeys;
    /**
     * The exposure records, returned by exposures().
     */
    private final List<ExposureRecord> tests;

    public ConfigSnapshot(StoredState state, Map<String, ExperimentEvent> activeVariants, Map<String, ExperimentEvent> prevVariants, Map<String, Long> experimentIds, Set<Long> appliedTests, Set<String> dependentKeys, List<ExposureRecord> tests)
    {
        this.state = state;
        this.activeVariants = activeVariants;
        this.prevVariants = prevVariants;
        this.experimentIds = experimentIds;
        this.appliedTests = appliedTests;
        this.dependentKeys = dependentKeys;
        this.tests = tests;
    }

    public StoredState state()
    {
        return state;
    }

    public Map<String, ExperimentEvent> enrolledExperiments()
    {
        return activeVariants;
    }

    public Map<String, ExperimentEvent> otherExperiments()
    {
        return prevVariants;
    }

    public Map<String, Long> experimentIds()
    {
        return experimentIds;
    }

    public Set<Long> getAppliedTestIds()
    {
        return appliedTests;
    }

    public Set<String> getDependentKeys()
    {
        return dependentKeys;
    }

    public List<ExposureRecord> exposures()
    {
        return tests;
    }
}
