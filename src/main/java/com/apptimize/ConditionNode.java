/*
 * Parses one test from its JSON object into immutable lists of any-of and all-of targeting
 * conditions, the test info record, variants and features, and toJson writes the same five fields
 * back. In a config tree it exposes only variants and features as children, so a tree walk reaches
 * those but not the targeting or test info.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A test of a config: its targeting (any of / all of), the test info it reports, and its variants and features.
 */
public class ConditionNode implements ConfigNode, TestDefinition
{
    /**
     * Indexes the JSON fields by position: any-of targets, all-of targets, test info, variants,
     * features; fromJson and toJson must use the same index for each field.
     */
    private static final String[] keys = { "", "", "", "", "" };

    private final List<Condition> anyTargets;
    private final List<Condition> allTargets;
    private final ExposureRecord testInfo;
    private final List<Variant> variants;
    private final List<EventCandidate> features;

    private ConditionNode(List<Condition> anyTargets, List<Condition> allTargets, ExposureRecord testInfo, List<Variant> variants, List<EventCandidate> features)
    {
        // Copies each list, so later changes to the caller's lists do not reach the node.
        this.anyTargets = Collections.unmodifiableList(new ArrayList<Condition>(anyTargets));
        this.allTargets = Collections.unmodifiableList(new ArrayList<Condition>(allTargets));
        this.testInfo = testInfo;
        this.variants = Collections.unmodifiableList(new ArrayList<Variant>(variants));
        this.features = Collections.unmodifiableList(new ArrayList<EventCandidate>(features));
    }

    public static ConditionNode fromJson(JSONObject json, ProxyConfig environment) throws JSONException
    {
        List<Variant> variants = new ArrayList<Variant>();
        // Variants and features are optional: a missing array leaves the list empty, while a bad
        // element throws JSONException and no node is built.
        JSONArray variantsJson = json.optJSONArray(keys[3]);
        if (variantsJson != null)
        {
            for (int i = 0; i < variantsJson.length(); i++)
            {
                variants.add(Variant.parse(variantsJson.getJSONObject(i)));
            }
        }
        List<EventCandidate> features = new ArrayList<EventCandidate>();
        JSONArray featuresJson = json.optJSONArray(keys[4]);
        if (featuresJson != null)
        {
            for (int i = 0; i < featuresJson.length(); i++)
            {
                features.add(EventCandidate.fromJson(featuresJson.getJSONObject(i)));
            }
        }
        // Test info is required: getJSONObject throws JSONException when it is absent, unlike the
        // optional arrays.
        return new ConditionNode(Targeting.readConditions(json.optJSONArray(keys[0]), environment),
                Targeting.readConditions(json.optJSONArray(keys[1]), environment),
                ExposureRecord.fromJson(json.getJSONObject(keys[2])), variants, features);
    }

    public JSONObject toJson() throws JSONException
    {
        JSONObject json = new JSONObject();
        json.put(keys[0], Condition.toJsonArray(anyTargets));
        json.put(keys[1], Condition.toJsonArray(allTargets));
        json.put(keys[2], testInfo.toJson());
        // Variant and feature arrays are written even when empty.
        JSONArray variantsJson = new JSONArray();
        for (Variant variant : variants)
        {
            variantsJson.put(variant.toJson());
        }
        json.put(keys[3], variantsJson);
        JSONArray featuresJson = new JSONArray();
        for (EventCandidate feature : features)
        {
            featuresJson.put(feature.toJson());
        }
        json.put(keys[4], featuresJson);
        return json;
    }

    @Override
    public List<Condition> getAnyTargets()
    {
        return anyTargets;
    }

    @Override
    public List<Condition> getAllTargets()
    {
        return allTargets;
    }

    @Override
    public ExposureRecord toTestInfo()
    {
        return testInfo;
    }

    @Override
    public boolean accept(NodeVisitor visitor)
    {
        // Double dispatch: the visitor's visitNode decides how this node and its children are
        // handled.
        return visitor.visitNode(this);
    }

    @Override
    public List<ConfigNode> getChildren()
    {
        // Variants come before features, and a new list is built on every call.
        List<ConfigNode> children = new ArrayList<ConfigNode>(variants);
        children.addAll(features);
        return Collections.unmodifiableList(children);
    }
}
