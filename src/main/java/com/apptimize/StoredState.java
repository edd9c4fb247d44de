/*
 * Holds one stored config with its app, team, user and session ids, its override ids and a state
 * id, and converts it to and from JSON. The JSON is a single array under one key, with each field
 * at a fixed position, so toJson and fromJson must keep the same order: ids 0 to 3, config 4,
 * overrides 5, state id 6.
 */
package com.apptimize;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A config as it was stored for an app, team, user and session, with the experiment overrides in force.
 */
class StoredState
{
    // field name, held in the encoded table
    private static final String[] keys = { "" };

    private final String appId;
    private final String teamId;
    private final String userId;
    private final String sessionId;
    private final ExperimentConfig config;
    private final Set<Long> overrideIds;
    private final Long stateId;

    StoredState(String appId, String teamId, String userId, String sessionId, ExperimentConfig config, Set<Long> overrideIds, Long stateId)
    {
        this.appId = appId;
        this.teamId = teamId;
        this.userId = userId;
        this.sessionId = sessionId;
        this.config = config;
        // Copies into an unmodifiable set so later changes to the caller's set do not leak in.
        // Null becomes the empty set, so overrideIds() never returns null.
        this.overrideIds = overrideIds == null ? Collections.<Long>emptySet() : Collections.unmodifiableSet(new HashSet<Long>(overrideIds));
        this.stateId = stateId;
    }

    public StateData data()
    {
        return config;
    }

    public String getTeamId()
    {
        return teamId;
    }

    public String getUserId()
    {
        return userId;
    }

    public String getSessionId()
    {
        return sessionId;
    }

    public Set<Long> overrideIds()
    {
        return overrideIds;
    }

    public Long stateId()
    {
        return stateId;
    }

    public StoredState withOverrides(Set<Long> overrides)
    {
        // Keeps every other field, including stateId. Only the override set is replaced, again
        // copied, with null giving the empty set.
        return new StoredState(appId, teamId, userId, sessionId, config, overrides, stateId);
    }

    public JSONObject toJson() throws JSONException
    {
        JSONArray fields = new JSONArray();
        // Null fields are written as JSONObject.NULL so that every later field keeps its position
        // in the array.
        fields.put(appId == null ? JSONObject.NULL : appId);
        fields.put(teamId == null ? JSONObject.NULL : teamId);
        fields.put(userId == null ? JSONObject.NULL : userId);
        fields.put(sessionId == null ? JSONObject.NULL : sessionId);
        fields.put(config == null ? JSONObject.NULL : config.toJson());
        // Always written as an array, possibly empty, because fromJson requires an array at index
        // 5.
        fields.put(new JSONArray(overrideIds));
        fields.put(stateId == null ? JSONObject.NULL : stateId);
        return new JSONObject().put(keys[0], fields);
    }

    public static StoredState fromJson(JSONObject json, ProxyConfig context) throws JSONException, ConfigParseException
    {
        JSONArray fields = json.getJSONArray(keys[0]);
        // a state without a config is unreadable: getJSONObject throws on null
        ExperimentConfig config = ExperimentConfig.fromJson(fields.getJSONObject(4), context);
        Set<Long> overrides = new HashSet<Long>();
        // Unlike the ids, the override list is required: a missing or null entry at index 5
        // throws.
        JSONArray ids = fields.getJSONArray(5);
        for (int i = 0; i < ids.length(); i++)
        {
            overrides.add(ids.getLong(i));
        }
        return new StoredState(
                optString(fields, 0),
                optString(fields, 1),
                optString(fields, 2),
                optString(fields, 3),
                config,
                overrides,
                fields.isNull(6) ? null : Long.valueOf(fields.getLong(6)));
    }

    private static String optString(JSONArray fields, int index) throws JSONException
    {
        // A missing entry or JSON null gives null. Other values go through getString, which
        // accepts only strings and throws on any other type.
        return fields.isNull(index) ? null : fields.getString(index);
    }
}
