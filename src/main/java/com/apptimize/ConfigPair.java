package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

public class ConfigPair {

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
        char[] chars = value.toCharArray();
        int i = 0;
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

    public final ConfigDefinition primary;
    public final ConfigState secondary;

    public ConfigPair(ConfigDefinition primary, ConfigState secondary) {
        this.primary = primary;
        this.secondary = secondary;

        if (primary == null || secondary == null) {
            throw new NullPointerException();
        }
    }

    public static ConfigPair create(ConfigDefinition metaData) {
        return new ConfigPair(metaData, ConfigState.createDefault());
    }

    public static ConfigPair createCompatible(ConfigDefinition metaData, ConfigPair otherPair) {
        if (metaData.getId() != otherPair.primary.getId()) {
            throw new IllegalStateException(STRINGS[4]);
        }
        return new ConfigPair(metaData, otherPair.secondary);
    }

    public static ConfigPair fromJson(JSONObject pair, ProxyConfig local) throws JSONException {
        ConfigState state = ConfigState.fromJson(pair.getJSONObject(STRINGS[1]));
        ConfigDefinition metaData = ConfigDefinition.fromJson(pair.getJSONObject(STRINGS[0]), local);
        return new ConfigPair(metaData, state);
    }

    public JSONObject toJson() throws JSONException {
        JSONObject obj = new JSONObject();
        obj.put(STRINGS[2], primary.toJson());
        obj.put(STRINGS[3], secondary.toJson());
        return obj;
    }

    void dispatch() {
        boolean exposureOnly = true;

        for (EventBase event : primary.getEvents()) {
            if (!(event instanceof ExposureEvent)) {
                exposureOnly = false;
            }
            if (RuntimeFlags.UNINSTALL) {break;}
        }

        if (exposureOnly) {
            secondary.applyExposureOnly();
            if (!RuntimeFlags.UNINSTALL) {
                return;
            }
        }
        secondary.applyAll();
    }
}
