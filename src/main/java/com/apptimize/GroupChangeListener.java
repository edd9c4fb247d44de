package com.apptimize;

import java.util.Collections;

/**
 * Re-evaluates the experiments when the user's groups change.
 */
class GroupChangeListener
{
    final ExperimentManager outer;

    GroupChangeListener(ExperimentManager outer)
    {
        this.outer = outer;
    }

    void onGroupsChanged()
    {
        ExperimentManager.reloadExperiments(outer, Collections.EMPTY_MAP, Collections.EMPTY_MAP);
    }
}
