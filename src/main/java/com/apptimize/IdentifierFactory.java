package com.apptimize;

import java.util.HashMap;
import java.util.Map;

/**
 * Builds the identifier of a view: its class and its position among its parent's children.
 */
public class IdentifierFactory
{
    public static MapComparator create(Class<?> type, String key, Integer position)
    {
        Map<String, String> identifier = new HashMap<String, String>();
        identifier.put(key, position == null ? type.getName() : type.getName() + '[' + position + ']');
        return new MapComparator(identifier);
    }
}
