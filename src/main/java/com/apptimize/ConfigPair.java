/*
 * Pairs a config definition with its state and converts the pair to and from a JSON object that
 * holds each half as a nested object. The constructor rejects a missing half, and the factory
 * methods either give a definition default state or reuse another pair's state when the ids match.
 * dispatch looks at the definition's events to decide whether the state applies only its exposure
 * part or everything.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

public class ConfigPair {

    /**
     * Table of keys and messages, decoded once when the class loads; fromJson, toJson and
     * createCompatible read it by index.
     */
    private static final String[] STRINGS;

    static {
        String[] encoded = { "", "", "", "", "" };
        STRINGS = new String[encoded.length];
        for (int i = 0; i < encoded.length; i++) {
            STRINGS[i] = decode(encoded[i]);
        }
    }

    /** Reverses the XOR encoding of a string table entry. */
    private static String decode(String value) {
        // Each character is XORed with one of five keys picked by its index modulo 5, so the key
        // sequence repeats every five characters; the decoded string is interned.
        char[] chars = value.toCharArray();
        int i = 0;
        // The do-while body would read chars[0] before any length check, so empty input has to
        // return here.
        if (chars.length == 0) {
            return "";
        }
        do {
            int key;
            switch (i % 5) {
                case 0:
                    key = 92;
                    break;
                case 1:
                    key = 111;
                    break;
                case 2:
                    key = 95;
                    break;
                case 3:
                    key = 46;
                    break;
                default:
                    key = 97;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
            i++;
        } while (i < chars.length);
        return new String(chars).intern();
    }

    public final ConfigDefinition definition;
    public final ConfigState state;

    public ConfigPair(ConfigDefinition definition, ConfigState state) {
        this.definition = definition;
        this.state = state;

        // The fields are assigned first, but a null argument still makes construction fail, so no
        // pair with a missing half is ever returned.
        if (definition == null || state == null) {
            throw new NullPointerException();
        }
    }

    public static ConfigPair create(ConfigDefinition metaData) {
        return new ConfigPair(metaData, ConfigState.createDefault());
    }

    public static ConfigPair createCompatible(ConfigDefinition metaData, ConfigPair otherPair) {
        // Only the state is carried over to the new definition; a definition whose id differs from
        // the other pair's is rejected with IllegalStateException.
        if (metaData.getId() != otherPair.definition.getId()) {
            throw new IllegalStateException(STRINGS[4]);
        }
        return new ConfigPair(metaData, otherPair.state);
    }

    public static ConfigPair fromJson(JSONObject pair, ProxyConfig environment) throws JSONException {
        // The state is parsed before the definition, and each comes from its own nested object; a
        // missing key makes getJSONObject throw JSONException.
        ConfigState state = ConfigState.fromJson(pair.getJSONObject(STRINGS[1]));
        ConfigDefinition metaData = ConfigDefinition.fromJson(pair.getJSONObject(STRINGS[0]), environment);
        return new ConfigPair(metaData, state);
    }

    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put(STRINGS[2], definition.toJson());
        json.put(STRINGS[3], state.toJson());
        return json;
    }

    void dispatch() {
        // Starts true, so a definition with no events, or with only ExposureEvent instances, takes
        // the exposure-only path, while any other event type leads to applyAll.
        boolean exposureOnly = true;

        for (EventBase event : definition.getEvents()) {
            if (!(event instanceof ExposureEvent)) {
                exposureOnly = false;
            }
            if (RuntimeFlags.UNINSTALL) {break;}
        }

        if (exposureOnly) {
            state.applyExposureOnly();
            if (!RuntimeFlags.UNINSTALL) {
                return;
            }
        }
        state.applyAll();
    }
}
