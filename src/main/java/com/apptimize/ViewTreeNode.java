/*
 * A node of the view tree that serializes itself, applies overrides, exposes its identifiers and
 * result, and gathers its descendants.
 */
package com.apptimize;

import java.util.List;
import java.util.Set;

import org.json.JSONObject;

public interface ViewTreeNode
{
    JSONObject toJson();

    List<MapComparator> getIdentifiers();

    void applyState(boolean includeActions, Set<ViewTreeNode> descendants);

    ResultSet getResult();

    void collectDescendants(Set<ViewTreeNode> nodes);
}
