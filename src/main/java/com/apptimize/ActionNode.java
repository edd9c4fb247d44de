/*
 * Wraps one ExposureRecord parsed from JSON as a leaf of the config tree: it has no children, and
 * toJson writes the same record back out. A visitor reaches it through accept, which returns
 * whatever visitNode returns.
 */
package com.apptimize;

import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An action of a config: the style record it applies on the device.
 */
public class ActionNode implements ConfigNode, EvaluationTarget
{
    private final ExposureRecord style;

    private ActionNode(ExposureRecord style)
    {
        this.style = style;
    }

    public static ActionNode fromJson(JSONObject json, ProxyConfig environment) throws JSONException
    {
        return new ActionNode(ExposureRecord.fromJson(json));
    }

    public JSONObject toJson() throws JSONException
    {
        return style.toJson();
    }

    public ExposureRecord getStyle()
    {
        return style;
    }

    @Override
    public boolean accept(NodeVisitor visitor)
    {
        return visitor.visitNode(this);
    }

    @Override
    public List<ConfigNode> getChildren()
    {
        // An empty list, so a walk stops here.
        return Collections.emptyList();
    }
}
