package com.apptimize;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An effect of a config: the events it sends when it is applied; read and written as a HookNode.
 */
public class UpdateNode extends HookNode
{
    private UpdateNode(List<EventNode> events)
    {
        super(events);
    }

    public static UpdateNode fromJson(JSONObject json, ProxyConfig environment) throws JSONException
    {
        return new UpdateNode(HookNode.fromJson(json, environment).events);
    }
}
