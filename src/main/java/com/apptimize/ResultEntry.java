package com.apptimize;

import java.util.List;

/**
 * One visual change: the identifier path of the view from the root, the property to set and its value.
 */
public class ResultEntry
{
    private final List<MapComparator> path;
    private final String property;
    private final Object value;
    private final String event;

    public ResultEntry(List<MapComparator> path, String property, Object value, String event)
    {
        this.path = path;
        this.property = property;
        this.value = value;
        this.event = event;
    }

    public List<MapComparator> getPath()
    {
        return path;
    }

    public String getProperty()
    {
        return property;
    }

    public Object getValue()
    {
        return value;
    }

    public String getEvent()
    {
        return event;
    }

    /** The same entry for the children of the matched view. */
    ResultEntry advance()
    {
        return new ResultEntry(path.subList(1, path.size()), property, value, event);
    }
}
