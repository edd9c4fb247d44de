package com.apptimize;

import java.util.Collections;
import java.util.List;

import org.json.JSONObject;

/**
 * An event a config node carries (experiment events, exposures). Events are leaves of the config tree.
 */
public abstract class EventBase implements ConfigNode
{
    static boolean flag;

    /**
     * Builds an event key from its parts; null parts are left out.
     */
    public static String create(String prefix, String qualifier, String name)
    {
        StringBuilder key = new StringBuilder();
        if (prefix != null)
        {
            key.append(prefix);
        }
        if (qualifier != null)
        {
            key.append(qualifier);
        }
        if (name != null)
        {
            key.append(name);
        }
        return key.toString();
    }

    /**
     * Formats an event name for a log message.
     */
    public static String describe(String name)
    {
        return JSONObject.quote(name);
    }

    /**
     * Adds the style records this event carries to the given list; events without records add nothing.
     */
    public void collectStyles(List styles)
    {
    }

    @Override
    public boolean accept(NodeVisitor visitor)
    {
        return visitor.visitNode(this);
    }

    @Override
    public List<ConfigNode> getChildren()
    {
        return Collections.emptyList();
    }
}
