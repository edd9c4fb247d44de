/*
 * Visitor stage that remembers the feature last visited, clearing it whenever a container is
 * entered, so getCurrentFeature gives the feature within the current config or null.
 */
package com.apptimize;

/**
 * Walk stage that holds the feature being walked.
 */
class EmptyStage extends BaseVisitor
{
    private EventCandidate current;

    @Override
    public boolean visitContainer(ExperimentConfig config)
    {
        current = null;
        return true;
    }

    @Override
    public boolean visitFeature(EventCandidate node)
    {
        current = node;
        return true;
    }

    EventCandidate getCurrentFeature()
    {
        return current;
    }
}
