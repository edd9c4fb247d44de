package com.apptimize;

import java.util.List;

/**
 * A test of a config with its targeting: it is listed when any of its any-targets, or all of its all-targets, match.
 */
interface TestDefinition
{
    List<Condition> getAnyTargets();

    List<Condition> getAllTargets();

    ExposureRecord toTestInfo();
}
