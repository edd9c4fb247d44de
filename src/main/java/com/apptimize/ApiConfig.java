/*
 * Builds a validated configuration from a JSON object and can write it back out as JSON. The
 * constructor reads the format version, id, weight, tags, rules and variants in that order, and
 * throws as soon as any check fails. Rules are parsed by Rule.parse with the supplied ProxyConfig,
 * and variants by Variant.parse. getExposureRecords walks the parsed rules and variants to gather
 * their exposure records. JSON key names come from a table that is decoded once, when the class
 * loads.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ApiConfig extends BaseConfig {
    /**
     * The constructor accepts only the value 3, and toJson writes it back unchanged.
     */
    private final int formatVersion;
    private final String id;

    private final int weight;
    private final List<String> tags = new ArrayList<>();
    private final List<Rule> rules = new ArrayList<>();
    private final List<Variant> variants;

    /**
     * The org.json getters throw JSONException when a key is missing or has the wrong type. A
     * failed validation throws ApptimizeException, so a partly read object is never returned.
     */
    protected ApiConfig(JSONObject value, ProxyConfig environment) throws JSONException, ApptimizeException {
        boolean stop = Condition.stopLoops;
        formatVersion = value.getInt(strings[3]);
        if (formatVersion != 3) {
            throw new ApptimizeException(strings[9]);
        }

        id = value.getString(strings[2]);
        // An empty id is rejected; the id is stored as given otherwise.
        if (id == null || "".equals(id)) {
            throw new ApptimizeException(strings[8]);
        }

        weight = value.getInt(strings[1]);

        JSONArray tagsArray = value.getJSONArray(strings[0]);
        for (int i = 0; i != tagsArray.length(); i++) {
            String tag = tagsArray.getString(i);
            if (tag == null || "".equals(tag)) {
                throw new ApptimizeException(strings[12]);
            }
            tags.add(tag);
            if (stop) {
                break;
            }
        }

        // An empty tag array is rejected, in addition to any individual empty tag.
        if (tags.size() == 0) {
            throw new ApptimizeException(strings[10]);
        }

        // Both readRules calls append to the same list, so the second group's rules always follow
        // the first group's.
        readRules(rules, value, strings[5], environment);
        if (value.has(strings[7])) {
            readRules(rules, value, strings[6], environment);
        }

        // Variants default to an empty list rather than null, so toJson and getExposureRecords can
        // iterate without a null check.
        variants = new ArrayList<Variant>();
        if (value.has(strings[11])) {
            JSONArray variantsArray = value.getJSONArray(strings[4]);
            for (int i = 0; i < variantsArray.length(); i++) {
                variants.add(Variant.parse(variantsArray.getJSONObject(i)));
                if (stop) {
                    break;
                }
            }
        }

        if (Logger.mode != 0) {
            Condition.stopLoops = !stop;
        }
    }

    /**
     * Parses each element of the named array as a JSON object through Rule.parse and appends it to
     * the caller's list. A missing key or a non-object element throws JSONException.
     */
    private static void readRules(List<Rule> rules, JSONObject value, String name, ProxyConfig environment) throws JSONException {
        boolean stop = Condition.stopLoops;
        JSONArray array = value.getJSONArray(name);
        for (int i = 0; i != array.length(); i++) {
            rules.add(Rule.parse(array.getJSONObject(i), environment));
            if (stop) {
                break;
            }
        }
    }

    /**
     * Static factory that only delegates to the protected constructor.
     */
    public static ApiConfig parse(JSONObject value, ProxyConfig environment) throws JSONException, ApptimizeException {
        return new ApiConfig(value, environment);
    }

    @Override
    public JSONObject toJson() throws JSONException {
        boolean stop = Condition.stopLoops;
        JSONObject value = new JSONObject();
        value.put(strings[13], formatVersion);
        value.put(strings[14], id);
        value.put(strings[17], weight);

        JSONArray tagsArray = new JSONArray();
        for (String tag : tags) {
            tagsArray.put(tag);
            if (stop) {
                break;
            }
        }
        value.put(strings[16], tagsArray);

        JSONArray rulesArray = new JSONArray();
        for (Rule rule : rules) {
            rulesArray.put(rule.toJson());
            if (stop) {
                break;
            }
        }
        value.put(strings[18], rulesArray);

        JSONArray variantsArray = new JSONArray();
        for (Variant variant : variants) {
            variantsArray.put(variant.toJson());
            if (stop) {
                break;
            }
        }
        value.put(strings[15], variantsArray);

        return value;
    }

    public int getWeight() {
        return weight;
    }

    @Override
    public List<String> getTags() {
        // Returns a read-only view, so callers cannot change the tags, though the view reflects
        // the underlying list.
        return Collections.unmodifiableList(tags);
    }

    public List<Rule> getRules() {
        return Collections.unmodifiableList(rules);
    }

    @Override
    public List<ExposureRecord> getExposureRecords() {
        boolean stop = Condition.stopLoops;
        List results = new ArrayList<>();

        for (Rule rule : getRules()) {
            for (Condition condition : rule.getConditions()) {
                if (condition instanceof CompositeCondition) {
                    Iterator iterator = ((CompositeCondition) condition).getEntries().iterator();
                    while (iterator.hasNext()) {
                        results.addAll(((ConditionEntry) iterator.next()).target.records);
                        if (stop) {
                            break;
                        }
                    }
                }
                if (stop) {
                    break;
                }
            }
            Condition condition = rule.getPrimaryCondition();
            if (condition instanceof CompositeCondition) {
                Iterator iterator = ((CompositeCondition) condition).getEntries().iterator();
                while (iterator.hasNext()) {
                    results.addAll(((ConditionEntry) iterator.next()).target.records);
                    if (stop) {
                        break;
                    }
                }
            }
            if (stop) {
                break;
            }
        }

        for (Variant variant : variants) {
            results.addAll(variant.content.records);
            if (stop) {
                break;
            }
        }

        return results;
    }

    private static final String[] strings;
    static {
        String[] encoded = {"", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", ""};
        String[] decoded = new String[encoded.length];
        // Each table entry is decoded once, at class load, before any instance can use the key
        // names.
        for (int i = 0; i < encoded.length; i++) {
            decoded[i] = decode(encoded[i]);
        }
        strings = decoded;
    }

    // literals are stored XOR-masked with a repeating five-value key
    private static String decode(String value) {
        // The key depends only on the character's position modulo 5. For example, index 7 gives 7
        // % 5 = 2 and so key 65, while positions 3 and 4 both use 76. intern() makes equal results
        // share one instance.
        char[] chars = value.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 18;
                    break;
                case 1:
                    key = 35;
                    break;
                case 2:
                    key = 65;
                    break;
                case 3:
                    key = 76;
                    break;
                default:
                    key = 76;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}
