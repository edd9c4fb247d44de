/*
 * Callback contract for a config walk: one visit method per node kind, each returning a boolean to
 * the walker.
 */
package com.apptimize;

public interface ConfigVisitor
{
    boolean visitContainer(ExperimentConfig config);

    boolean visitFeature(EventCandidate node);

    boolean visitUpdate(UpdateNode config);

    boolean visitEvent(EventNode event);

    boolean visitVariant(Variant variant);

    boolean visitNode(EventBase node);

    boolean visitAction(ActionNode action);

    boolean visitHook(HookNode hook);
}
