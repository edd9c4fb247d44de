/*
 * Visitor that fills a shared raw list with styles. Generic nodes add their own styles through
 * collectStyles, and each action node adds its single style.
 */
package com.apptimize;

import java.util.List;

class StyleCollector extends BaseVisitor
{
    final ExperimentConfig config;
    final List styles;

    StyleCollector(ExperimentConfig config, List styles)
    {
        this.config = config;
        this.styles = styles;
    }

    @Override
    public boolean visitNode(EventBase node)
    {
        node.collectStyles(styles);

        return true;
    }

    @Override
    public boolean visitAction(ActionNode action)
    {
        styles.add(action.getStyle());

        return true;
    }
}
