/*
 * Holds one parsed config: id, name, format version, tags, required keys, targeting, schedule, and
 * four child node lists (conditions, actions, effects, triggers). fromJson validates the version,
 * name and required keys, and hands each nested part to its own fromJson with the same
 * ProxyConfig. toJson writes the fields back and leaves out tags and child lists that are empty.
 * Every list is copied into an unmodifiable list at construction. The queries over nested nodes
 * (events, variants, exposure records, items) each pass a visitor to accept. Any failure, checked
 * or not, leaves either conversion unchanged through sneakyThrow.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * An immutable config file: targeting, schedule, conditions, actions, effects and triggers.
 * <p/>
 * It is built from JSON with {@link #fromJson} and written back with {@link #toJson()}.
 */
public class ExperimentConfig extends BaseConfig implements ConfigDefinition, ConfigNode, StateData {
    /**
     * Keys and messages read by index; fromJson and toJson use different slots for corresponding
     * fields, for example the version is read from slot 21 but written to slot 0.
     */
    private static final String[] strings;

    static {
        strings = new String[] {
                decode(""), decode(""), decode(""), decode(""), decode(""), decode(""),
                decode(""), decode(""), decode(""), decode(""), decode(""), decode(""),
                decode(""), decode(""), decode(""), decode(""), decode(""), decode(""),
                decode(""), decode(""), decode(""), decode("")
        };
    }

    private final int id;
    private final String name;
    /**
     * Always 4 for instances built by fromJson, which rejects any other version; etag returns the
     * same value.
     */
    private final int formatVersion;
    private final List<String> tags;
    /**
     * For instances built by fromJson, this list is non-empty and holds no null or empty entry.
     */
    private final List<String> requiredKeys;
    private final Targeting targeting;
    private final Schedule schedule;
    private final List<ConditionNode> conditions;
    private final List<ActionNode> actions;
    private final List<UpdateNode> effects;
    private final List<HookNode> triggers;

    // Reverses the XOR masking of a string literal.
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        int position = 0;
        // The do-while body runs at least once, so without this return an empty input would index
        // past the end of the array.
        if (chars.length == 0) {
            return "";
        }
        do {
            int key;
            switch (position % 5) {
                case 0:
                    key = 115;
                    break;
                case 1:
                    key = 103;
                    break;
                case 2:
                    key = 81;
                    break;
                case 3:
                    key = 34;
                    break;
                default:
                    key = 40;
                    break;
            }
            chars[position] = (char) (chars[position] ^ key);
            position++;
        } while (position < chars.length);
        return new String(chars).intern();
    }

    /**
     * Each list is copied before being wrapped, so later changes to the caller's lists do not
     * reach this config; no list argument may be null.
     */
    private ExperimentConfig(int id, String name, int formatVersion, List<String> tags, List<String> requiredKeys, Targeting targeting, Schedule schedule, List<ConditionNode> conditions, List<ActionNode> actions, List<UpdateNode> effects, List<HookNode> triggers) {
        this.id = id;
        this.name = name;
        this.formatVersion = formatVersion;
        this.tags = Collections.unmodifiableList(new ArrayList<String>(tags));
        this.requiredKeys = Collections.unmodifiableList(new ArrayList<String>(requiredKeys));
        this.targeting = targeting;
        this.schedule = schedule;
        this.conditions = Collections.unmodifiableList(new ArrayList<ConditionNode>(conditions));
        this.actions = Collections.unmodifiableList(new ArrayList<ActionNode>(actions));
        this.effects = Collections.unmodifiableList(new ArrayList<UpdateNode>(effects));
        this.triggers = Collections.unmodifiableList(new ArrayList<HookNode>(triggers));
    }

    /**
     * Builds an {@link ExperimentConfig} from its JSON representation.
     *
     * @param obj The JSON representation of the {@link ExperimentConfig}
     * @return an {@link ExperimentConfig}
     */
    public static ExperimentConfig fromJson(JSONObject obj, ProxyConfig environment) {
        try {
            // getInt throws when the key is missing or its value is not convertible to int, and
            // only version 4 gets past the check.
            int configFileVersion = obj.getInt(strings[21]);
            if (configFileVersion != 4) {
                throw new ConditionException(strings[13]);
            }

            String configName = obj.getString(strings[11]);
            // An empty name is rejected with its own message, separate from the failure of a
            // missing key.
            if (configName == null || "".equals(configName)) {
                throw new ConditionException(strings[15]);
            }

            // The id is taken as read, with no range or uniqueness check here.
            int configId = obj.getInt(strings[10]);

            List<String> tags = new ArrayList<String>();
            // Tags are optional: a missing array leaves the list empty, and toJson then omits it.
            JSONArray tagsArray = obj.optJSONArray(strings[14]);
            if (tagsArray != null) {
                for (int i = 0; i != tagsArray.length(); i++) {
                    tags.add(tagsArray.getString(i));
                }
            }

            List<String> requiredKeys = new ArrayList<String>();
            // Unlike tags, required keys use getJSONArray, so a missing array fails the parse; for
            // example, both [] and ["a", ""] throw ConditionException.
            JSONArray requiredKeysArray = obj.getJSONArray(strings[18]);
            for (int i = 0; i != requiredKeysArray.length(); i++) {
                String key = requiredKeysArray.getString(i);
                if (key == null || "".equals(key)) {
                    throw new ConditionException(strings[19]);
                }
                requiredKeys.add(key);
            }
            if (requiredKeys.size() == 0) {
                throw new ConditionException(strings[9]);
            }

            // Targeting and Schedule read their fields from the same top-level object, not a
            // nested one, and toJson matches this by calling writeTo on the same output object.
            Targeting targeting = Targeting.fromJson(obj, environment);
            Schedule schedule = Schedule.fromJson(obj, environment);

            // The four node lists are optional and parsed in turn; each element must be a JSON
            // object, and the first element that fails aborts the whole parse.
            List<ConditionNode> conditions = new ArrayList<ConditionNode>();
            JSONArray conditionsArray = obj.optJSONArray(strings[17]);
            if (conditionsArray != null) {
                for (int i = 0; i < conditionsArray.length(); i++) {
                    conditions.add(ConditionNode.fromJson(conditionsArray.getJSONObject(i), environment));
                }
            }

            List<ActionNode> actions = new ArrayList<ActionNode>();
            JSONArray actionArray = obj.optJSONArray(strings[16]);
            if (actionArray != null) {
                for (int i = 0; i < actionArray.length(); i++) {
                    actions.add(ActionNode.fromJson(actionArray.getJSONObject(i), environment));
                }
            }

            List<UpdateNode> effects = new ArrayList<UpdateNode>();
            JSONArray effectsArray = obj.optJSONArray(strings[12]);
            if (effectsArray != null) {
                for (int i = 0; i < effectsArray.length(); i++) {
                    effects.add(UpdateNode.fromJson(effectsArray.getJSONObject(i), environment));
                }
            }

            List<HookNode> triggers = new ArrayList<HookNode>();
            JSONArray triggersArray = obj.optJSONArray(strings[20]);
            if (triggersArray != null) {
                for (int i = 0; i < triggersArray.length(); i++) {
                    triggers.add(HookNode.fromJson(triggersArray.getJSONObject(i), environment));
                }
            }

            return new ExperimentConfig(configId, configName, configFileVersion, tags, requiredKeys, targeting, schedule, conditions, actions, effects, triggers);
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * Serializes this config back to JSON.
     *
     * @see #fromJson(JSONObject, ProxyConfig)
     */
    @Override
    public JSONObject toJson() {
        try {
            JSONObject obj = new JSONObject();

            obj.put(strings[1], id);

            obj.put(strings[8], name);
            obj.put(strings[0], formatVersion);

            // Empty optional lists are left out, and fromJson reads a missing list back as empty,
            // so a round trip keeps them empty.
            if (!this.tags.isEmpty()) {
                JSONArray tagArray = new JSONArray();
                for (String tag : this.tags) {
                    tagArray.put(tag);
                }

                obj.put(strings[5], tagArray);
            }

            // Required keys are written even when the list is empty, since fromJson demands the
            // array.
            JSONArray requiredKeyArray = new JSONArray();
            for (String key : this.requiredKeys) {
                requiredKeyArray.put(key);
            }
            obj.put(strings[7], requiredKeyArray);

            targeting.writeTo(obj);
            schedule.writeTo(obj);

            if (!conditions.isEmpty()) {
                JSONArray conditionsArray = new JSONArray();
                for (ConditionNode condition : conditions) {
                    conditionsArray.put(condition.toJson());
                }
                obj.put(strings[2], conditionsArray);
            }

            if (!actions.isEmpty()) {
                JSONArray actionsArray = new JSONArray();
                for (ActionNode action : actions) {
                    actionsArray.put(action.toJson());
                }
                obj.put(strings[3], actionsArray);
            }

            if (!effects.isEmpty()) {
                JSONArray effectsArray = new JSONArray();
                for (UpdateNode effect : effects) {
                    effectsArray.put(effect.toJson());
                }
                obj.put(strings[6], effectsArray);
            }

            if (!triggers.isEmpty()) {
                JSONArray triggersArray = new JSONArray();
                for (HookNode trigger : triggers) {
                    triggersArray.put(trigger.toJson());
                }
                obj.put(strings[4], triggersArray);
            }

            return obj;
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    public String getName() {
        return name;
    }

    public int getFormatVersion() {
        return formatVersion;
    }

    /**
     * requestIds returns this same list.
     */
    public List<String> getRequiredKeys() {
        return requiredKeys;
    }

    public List<Condition> getTargetingConditions() {
        return targeting.getConditions();
    }

    public List<Condition> getScheduleConditions() {
        return schedule.getConditions();
    }

    public List<HookNode> getTriggers() {
        return triggers;
    }

    @Override
    public long getId() {
        return id;
    }

    /** The format version of the config file. */
    @Override
    public int etag() {
        return formatVersion;
    }

    @Override
    public List<String> requestIds() {
        return requiredKeys;
    }

    @Override
    public List<String> getTags() {
        return tags;
    }

    /**
     * Returns the conditions list itself, the same unmodifiable instance that getChildren draws
     * from.
     */
    public List<ConditionNode> getTests() {
        return conditions;
    }

    /**
     * Collects the events of this config's nodes.
     */
    @Override
    public Iterable<EventBase> getEvents() {
        // The anonymous visitor adds every node it is handed and returns true; accept fills the
        // list before it is returned.
        final List<EventBase> events = new ArrayList<EventBase>();
        this.accept(new CollectingVisitor(new BaseVisitor() {
            @Override
            public boolean visitNode(EventBase node) {
                events.add(node);
                return true;
            }
        }));
        return events;
    }

    /**
     * Searches this config's nodes for the variant with the given id.
     *
     * @param variantId The id of the variant
     * @return the variant found, or null if none was found
     */
    public Variant findVariant(final long variantId) {
        // The AtomicReference is a holder that the finder can set from inside the visitor; it
        // stays null when no variant id matches.
        final AtomicReference<Variant> found = new AtomicReference<Variant>();
        this.accept(new SearchVisitor(new VariantFinder(this, variantId, found)));
        return found.get();
    }

    /**
     * Collects the {@link ExposureRecord}s of this config's nodes.
     */
    @Override
    public List<ExposureRecord> getExposureRecords() {
        final List<ExposureRecord> entries = new ArrayList<ExposureRecord>();
        // StyleCollector gets this config as well as the list it appends to.
        this.accept(new CollectingVisitor(new StyleCollector(this, entries)));
        return entries;
    }

    public List<UpdateNode> getEffects() {
        return effects;
    }

    /**
     * Visits all nodes of this config and collects its variants.
     */
    public List<Variant> collectVariants() {
        List<Variant> variants = new ArrayList<Variant>();
        this.accept(new CollectingVisitor(new VariantCollector(this, variants)));
        return variants;
    }

    /**
     * Visits all nodes of this config and collects its items.
     */
    public List<ConfigItem> collectItems() {
        List<ConfigItem> items = new ArrayList<ConfigItem>();
        this.accept(new CollectingVisitor(new VariantAndFlagCollector(this, items)));
        return items;
    }

    @Override
    public boolean accept(NodeVisitor processor) {
        return processor.visit(this);
    }

    @Override
    public List<ConfigNode> getChildren() {
        // Children come in a fixed order (conditions, then actions, effects and triggers) in a new
        // list built on each call.
        List<ConfigNode> result = new ArrayList<ConfigNode>();
        result.addAll(conditions);
        result.addAll(actions);
        result.addAll(effects);
        result.addAll(triggers);
        return Collections.<ConfigNode>unmodifiableList(result);
    }

    // Rethrows any throwable, checked or not, without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased at runtime, so the original throwable is thrown as it is; the
        // RuntimeException return type only lets callers write throw sneakyThrow(t) so the
        // compiler sees that the branch ends.
        throw (T) thrown;
    }

}
