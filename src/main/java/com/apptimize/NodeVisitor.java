package com.apptimize;

/**
 * Walks a config tree: {@link #visit(ExperimentConfig)} for the root, {@link #visitNode(ConfigNode)} for each node below it.
 * Returning false stops the walk.
 */
public interface NodeVisitor
{
    boolean visit(ExperimentConfig config);

    boolean visitNode(ConfigNode node);
}
