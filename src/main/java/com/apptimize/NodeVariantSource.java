package com.apptimize;

import java.lang.reflect.Method;

/**
 * A node of the view tree that holds the overrides and tracked events of one view.
 */
public interface NodeVariantSource extends ViewTreeNode
{
    void refreshChildren();

    void setBinding(ViewTreeNode source, Integer position);

    void freeze();

    void update();

    void rescanChildren();

    void overrideValue(InvocationRecord field, Method caller);

    void runStartActions();

    void runEndActions();
}
