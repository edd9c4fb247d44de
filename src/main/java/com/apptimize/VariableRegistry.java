/*
 * Keeps every declared variable in one static map guarded by the class lock, and hands out copies
 * so callers can read them without that lock.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Every dynamic variable the app has declared, by name.
 */
class VariableRegistry
{
    private static final Map<String, List<ApptimizeVar>> variables = new HashMap<String, List<ApptimizeVar>>();

    /**
     * Several variables may share a name; each is appended to that name's list in registration
     * order and none is replaced.
     */
    static synchronized void register(String name, ApptimizeVar variable)
    {
        List<ApptimizeVar> list = variables.get(name);
        if (list == null)
        {
            list = new ArrayList<ApptimizeVar>();
            variables.put(name, list);
        }
        list.add(variable);
    }

    static synchronized Map<String, List<ApptimizeVar>> getAll()
    {
        // Both the map and each list are copied, so later registrations do not show in a returned
        // map.
        Map<String, List<ApptimizeVar>> copy = new HashMap<String, List<ApptimizeVar>>();
        for (Map.Entry<String, List<ApptimizeVar>> entry : variables.entrySet())
        {
            copy.put(entry.getKey(), new ArrayList<ApptimizeVar>(entry.getValue()));
        }
        return copy;
    }
}
