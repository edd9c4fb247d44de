/*
 * Holds one variant of an experiment, read from and written to JSON and visited as a node of a
 * config tree. parse reads each field under the key at a fixed index of keys, and toJson writes it
 * under the same index. The events array becomes ExposureEvents on the way in, and only
 * ExposureEvents are written back out. The getters and the VariantInfo methods return the same
 * fields, boxed where the interface asks for Long.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One variant of an experiment: its ids and names, the records it shows and the events it fires.
 */
public class Variant implements ConfigDefinition, ConfigItem, ConfigNode, UserStateTarget, DeviceTarget, VariantInfo
{
    private static final String[] keys = { "", "", "", "", "", "", "", "", "" };

    /**
     * The records a variant or a condition entry carries.
     */
    public static final class Content
    {
        public final List<ExposureRecord> records;

        public Content(List<ExposureRecord> records)
        {
            // Copied into an unmodifiable list, so later changes to the caller's list do not show
            // here.
            this.records = Collections.unmodifiableList(new ArrayList<ExposureRecord>(records));
        }

        static Content fromJson(JSONArray array) throws JSONException
        {
            List<ExposureRecord> records = new ArrayList<ExposureRecord>();
            // A missing array yields an empty record list rather than null.
            if (array != null)
            {
                for (int i = 0; i < array.length(); i++)
                {
                    records.add(ExposureRecord.fromJson(array.getJSONObject(i)));
                }
            }
            return new Content(records);
        }

        JSONArray toJson() throws JSONException
        {
            JSONArray array = new JSONArray();
            for (ExposureRecord record : records)
            {
                array.put(record.toJson());
            }
            return array;
        }
    }

    private final long id;
    private final String variantName;
    private final String experimentName;
    private final long experimentId;
    private final long revision;
    private final int sequence;
    private final Long startTime;
    public final Content content;
    private final List<EventBase> events;

    public Variant(long id, String variantName, String experimentName, long experimentId, long revision, int sequence, Long startTime, Content content, List<EventBase> events)
    {
        this.id = id;
        this.variantName = variantName;
        this.experimentName = experimentName;
        this.experimentId = experimentId;
        this.revision = revision;
        this.sequence = sequence;
        this.startTime = startTime;
        this.content = content;
        // Copied the same way, so the events are fixed once the variant is built.
        this.events = Collections.unmodifiableList(new ArrayList<EventBase>(events));
    }

    public static Variant parse(JSONObject json) throws JSONException
    {
        List<EventBase> events = new ArrayList<EventBase>();
        JSONArray eventsJson = json.optJSONArray(keys[4]);
        if (eventsJson != null)
        {
            for (int i = 0; i < eventsJson.length(); i++)
            {
                events.add(new ExposureEvent(ExposureRecord.fromJson(eventsJson.getJSONObject(i))));
            }
        }
        // Only the id and the experiment id are required and throw JSONException when missing; the
        // names default to null, revision to 0 and sequence to -1. The start time is null both
        // when its key is absent and when it holds JSON null.
        return new Variant(json.getLong(keys[0]), json.optString(keys[1], null), json.optString(keys[2], null),
                json.getLong(keys[5]), json.optLong(keys[6]), json.optInt(keys[7], -1),
                json.isNull(keys[8]) ? null : Long.valueOf(json.getLong(keys[8])),
                Content.fromJson(json.optJSONArray(keys[3])), events);
    }

    @Override
    public JSONObject toJson() throws JSONException
    {
        JSONObject json = new JSONObject();
        json.put(keys[0], id);
        json.put(keys[1], variantName);
        json.put(keys[2], experimentName);
        json.put(keys[3], content.toJson());
        JSONArray eventsJson = new JSONArray();
        for (EventBase event : events)
        {
            // Events of any other type are not written, so they are lost in a toJson and parse
            // round trip.
            if (event instanceof ExposureEvent)
            {
                eventsJson.put(((ExposureEvent) event).getRecord().toJson());
            }
        }
        json.put(keys[4], eventsJson);
        json.put(keys[5], experimentId);
        json.put(keys[6], revision);
        json.put(keys[7], sequence);
        // With org.json, putting a null start time removes the key, which parse then reads back as
        // null.
        json.put(keys[8], startTime);
        return json;
    }

    @Override
    public long getId()
    {
        return id;
    }

    public String getVariantName()
    {
        return variantName;
    }

    public String getExperimentName()
    {
        return experimentName;
    }

    @Override
    public String testName()
    {
        return experimentName;
    }

    @Override
    public String variantName()
    {
        return variantName;
    }

    @Override
    public Long variantId()
    {
        return id;
    }

    @Override
    public Long testId()
    {
        return experimentId;
    }

    @Override
    public Long revision()
    {
        return revision;
    }

    @Override
    public int sequence()
    {
        return sequence;
    }

    @Override
    public Long startTime()
    {
        return startTime;
    }

    @Override
    public Iterable<EventBase> getEvents()
    {
        return events;
    }

    @Override
    public boolean accept(NodeVisitor visitor)
    {
        // Dispatches to the visitor's generic visitNode and returns its answer unchanged.
        return visitor.visitNode(this);
    }

    @Override
    public List<ConfigNode> getChildren()
    {
        // The events are this node's children in the config tree, returned as a read-only view.
        return Collections.<ConfigNode>unmodifiableList(events);
    }
}
