package com.apptimize;

import java.util.List;
import java.util.Set;

import org.json.JSONObject;

public interface VariantSource2
{
    JSONObject toJson();

    List<MapComparator> getVariants();

    void applyState(boolean debugMode, Set<VariantSource2> stack);

    Decision getDecision();

    void collect(Set<VariantSource2> dest);
}
