package com.apptimize;

import java.util.List;

/**
 * A node of a config tree.
 */
public interface ConfigNode
{
    boolean accept(NodeVisitor visitor);

    List<ConfigNode> getChildren();
}
