package com.apptimize;

import java.util.List;
import java.util.Set;

import org.json.JSONObject;

public interface VariantSource2
{
    JSONObject toJson();

    List<MapComparator> getIdentifiers();

    void applyState(boolean debugMode, Set<VariantSource2> stack);

    ResultSet getResult();

    void collectDescendants(Set<VariantSource2> dest);
}
