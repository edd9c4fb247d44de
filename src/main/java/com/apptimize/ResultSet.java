package com.apptimize;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * The visual changes that apply below a node: entries whose path still has steps, plus the changes and
 * tracked events that matched the node itself.
 */
public class ResultSet
{
    private static final ResultSet EMPTY = new ResultSet(Collections.<ResultEntry>emptyList(), null);

    private final List<ResultEntry> pending;
    private final List<ResultEntry> applied = new ArrayList<ResultEntry>();
    private final List<TrackedEntry> tracked = new ArrayList<TrackedEntry>();
    private final Integer version;

    public ResultSet(List<ResultEntry> entries, Integer version)
    {
        this.pending = entries;
        this.version = version;
    }

    public static ResultSet empty()
    {
        return EMPTY;
    }

    public boolean isEmpty()
    {
        return pending.isEmpty() && applied.isEmpty() && tracked.isEmpty();
    }

    public Collection<ResultEntry> getResultEntries()
    {
        return applied;
    }

    public List<TrackedEntry> getTrackedEntries()
    {
        return tracked;
    }

    public Integer getVersion()
    {
        return version;
    }

    /**
     * Takes the entries whose next path step matches the identifier. Those that end here are applied to the
     * context's view (their override values go into the context) or tracked; the rest are kept for the children.
     */
    public ResultSet match(MapComparator identifier, ViewContext context)
    {
        List<ResultEntry> rest = new ArrayList<ResultEntry>();
        ResultSet matched = new ResultSet(rest, version);
        for (ResultEntry entry : pending)
        {
            if (entry.getPath().isEmpty() || entry.getPath().get(0).compare(identifier, new ComparisonOptions()) < 0)
            {
                continue;
            }
            ResultEntry next = entry.advance();
            if (!next.getPath().isEmpty())
            {
                rest.add(next);
            }
            else if (next instanceof TrackedEntry)
            {
                matched.tracked.add((TrackedEntry) next);
            }
            else if (context.apply(next))
            {
                matched.applied.add(next);
            }
        }
        return matched;
    }
}
