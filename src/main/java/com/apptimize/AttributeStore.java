package com.apptimize;

import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;

/**
 * The attributes of the user and device, by the scope they were set under.
 */
class AttributeStore
{
    private final Map<AttributeType, Map<String, Object>> attributes = new EnumMap<AttributeType, Map<String, Object>>(AttributeType.class);

    /**
     * Merges the values into the scope; a null value removes its key.
     *
     * @return whether anything changed
     */
    public synchronized boolean set(AttributeType type, Map<String, Object> values)
    {
        if (values == null || values.isEmpty())
        {
            return false;
        }
        Map<String, Object> scope = attributes.get(type);
        if (scope == null)
        {
            scope = new HashMap<String, Object>();
            attributes.put(type, scope);
        }
        boolean changed = false;
        for (Map.Entry<String, Object> entry : values.entrySet())
        {
            Object old = entry.getValue() == null ? scope.remove(entry.getKey()) : scope.put(entry.getKey(), entry.getValue());
            if (old == null ? entry.getValue() != null : !old.equals(entry.getValue()))
            {
                changed = true;
            }
        }
        return changed;
    }

    public synchronized Object get(AttributeType type, String key)
    {
        Map<String, Object> scope = attributes.get(type);
        return scope == null ? null : scope.get(key);
    }

    public synchronized void clear(AttributeType type)
    {
        attributes.remove(type);
    }

    public synchronized Map<String, Object> customAttributes()
    {
        return attributesOfType(AttributeType.CUSTOM);
    }

    public synchronized Map<String, Object> deviceAttributes()
    {
        return attributesOfType(AttributeType.DEVICE);
    }

    /**
     * All scopes in one map; where a key is set in several scopes the later scope of {@link AttributeType} wins.
     */
    public synchronized Map<String, Object> allAttributes()
    {
        Map<String, Object> all = new HashMap<String, Object>();
        for (Map<String, Object> scope : attributes.values())
        {
            all.putAll(scope);
        }
        return all;
    }

    public synchronized Map<String, Object> attributesOfType(AttributeType type)
    {
        Map<String, Object> scope = attributes.get(type);
        return scope == null ? Collections.<String, Object>emptyMap() : Collections.unmodifiableMap(new HashMap<String, Object>(scope));
    }
}
