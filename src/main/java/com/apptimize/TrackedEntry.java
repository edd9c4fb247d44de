package com.apptimize;

import java.util.List;

/**
 * An event to track on a view: on click, or when the screen starts or ends.
 */
public class TrackedEntry extends ResultEntry
{
    private final String type;

    public TrackedEntry(List<MapComparator> path, String type, String event)
    {
        super(path, null, null, event);
        this.type = type;
    }

    public String getType()
    {
        return type;
    }

    @Override
    ResultEntry advance()
    {
        return new TrackedEntry(getPath().subList(1, getPath().size()), type, getEvent());
    }
}
