/*
 * Records, during a config traversal, which variants were seen and which named events and exposure
 * records belong to the current variant. Results go into maps, a set and a list owned by the
 * caller. A variant visit builds a ConfigPair per variant id and reuses a compatible pair when
 * variantsById already has one. A node visit under the variant held by variantHolder registers
 * event names, logs and reports duplicates, and queues exposure records. Both paths run only while
 * the gate is enabled, and the gate must be set through the static setters before any visit.
 */
package com.apptimize;

import java.util.List;
import java.util.Map;
import java.util.Set;

class VariantRecorder extends BaseVisitor
{
    // Log texts are stored masked and unmasked once when the class is loaded.
    private static final String[] messages;

    static
    {
        // Six entries, used by index 0 to 5 in trackNode.
        String[] masked = { "", "", "", "", "", "" };
        messages = new String[masked.length];
        for(int index = 0; index < masked.length; index++)
        {
            messages[index] = unmask(masked[index]);
        }
    }

    private static String unmask(String masked)
    {
        // XORs each character with a key chosen by position modulo 5, then interns the result.
        char[] chars = masked.toCharArray();
        for(int position = 0; position < chars.length; position++)
        {
            int key;
            switch(position % 5)
            {
                case 0:
                    key = 71;
                    break;
                case 1:
                    key = 27;
                    break;
                case 2:
                    key = 80;
                    break;
                case 3:
                    key = 43;
                    break;
                default:
                    key = 112;
                    break;
            }
            chars[position] = (char) (chars[position] ^ key);
        }
        return new String(chars).intern();
    }

    /**
     * Earlier pairs by variant id; only read here, while new pairs go to resultsById.
     */
    private final Map<Long, ConfigPair> variantsById;
    private final Map<Long, ConfigPair> resultsById;
    /**
     * Ids of every variant recorded while the gate was on.
     */
    private final Set<Long> seenIds;
    /**
     * Event name to the last event registered under it; a later event with the same name counts as
     * a duplicate.
     */
    private final Map<String, ExperimentEvent> eventsByName;
    /**
     * Event name to the id of the variant that was current when the name was last registered.
     */
    private final Map<String, Long> keyToId;
    /**
     * Exposure records from visited exposure events, appended in visit order.
     */
    private final List<ExposureRecord> pending;

    private final ProxyConfig environment;

    private VariantHolder variantHolder;

    private FlagEvaluator gate;

    public VariantRecorder(
            Map<Long, ConfigPair>  variantsById,
            Map<Long, ConfigPair>  resultsById,
            Set<Long>              seenIds,
            Map<String, ExperimentEvent> eventsByName,
            Map<String, Long> keyToId,
            List<ExposureRecord> pending,
            ProxyConfig environment)
    {
        this.variantsById  = variantsById;
        this.resultsById   = resultsById;
        this.seenIds       = seenIds;
        this.eventsByName = eventsByName;
        this.keyToId = keyToId;
        this.pending = pending;

        this.environment = environment;
    }

    private void recordVariant(Variant variant)
    {
        ConfigPair old = variantsById.get(variant.getId());
        ConfigPair result;

        if(old != null)
        {
            // An existing pair for this id is combined with the new variant through
            // createCompatible rather than replaced outright.
            result = ConfigPair.createCompatible(variant, old);

            if(JsonFields.flag)
            {
                result = ConfigPair.create(variant);
            }
        }
        else
        {
            result = ConfigPair.create(variant);
        }

        // Both writes happen on every call, so a repeated id overwrites its result but appears
        // once in the set.
        resultsById.put(variant.getId(), result);
        seenIds.add(variant.getId());
    }

    @Override
    public boolean visitVariant(Variant variant)
    {
        if(gate.isEnabled())
        {
            recordVariant(variant);
        }

        return true;
    }

    private void trackNode(Variant currentVariant, EventBase node)
    {
        boolean debug = JsonFields.flag;

        if(node instanceof ExperimentEvent)
        {
            ExperimentEvent event = (ExperimentEvent) node;

            String name = event.getName();

            // A name already registered is a duplicate; end events and other events log different
            // messages.
            if(eventsByName.containsKey(name))
            {
                if(event instanceof ExperimentEndEvent)
                {
                    Logger.warn(ConfigManager.TAG, messages[0] + EventBase.describe(name));

                    if(debug)
                    {
                        Logger.warn(ConfigManager.TAG, messages[5] + EventBase.describe(name));
                    }
                }
                else
                {
                    Logger.warn(ConfigManager.TAG, messages[5] + EventBase.describe(name));
                }

                // Reported once for each duplicate visit, for end events and others alike.
                environment.getErrorReporter().report(ErrorCode.DUPLICATE_NAME);
            }

            // Without debug this logs only when the name is new in eventsByName but already mapped
            // in keyToId; end events use a different message pair.
            if((debug || !eventsByName.containsKey(name)) && keyToId.containsKey(name))
            {
                if(event instanceof ExperimentEndEvent)
                {
                    Logger.debug(ConfigManager.TAG, messages[3] + EventBase.describe(name) + messages[2]);

                    if(debug)
                    {
                        Logger.debug(ConfigManager.TAG, messages[4] + EventBase.describe(name) + messages[1]);
                    }
                }
                else
                {
                    Logger.debug(ConfigManager.TAG, messages[4] + EventBase.describe(name) + messages[1]);
                }
            }

            // Last one wins. Example: events named X visited under variants 5 and then 7 leave
            // eventsByName holding the second event, keyToId mapping X to 7, and one
            // DUPLICATE_NAME report.
            eventsByName.put(name, event);
            keyToId.put(name, currentVariant.getId());

            // Without debug, an ExperimentEvent returns here and is never checked as an exposure
            // event.
            if(!debug)
            {
                return;
            }
        }

        if(node instanceof ExposureEvent)
        {
            pending.add(((ExposureEvent)node).getRecord());
        }
    }

    @Override
    public boolean visitNode(EventBase node)
    {
        // Nodes seen while the holder has no variant are skipped; getVariant is called again to
        // get the argument.
        if(variantHolder.getVariant() != null && gate.isEnabled())
        {
            trackNode(variantHolder.getVariant(), node);
        }

        // Returns the base result, which is true.
        return super.visitNode(node);
    }

    static VariantHolder setVariantHolder(VariantRecorder recorder, VariantHolder variantHolder)
    {
        recorder.variantHolder = variantHolder;
        return variantHolder;
    }

    static FlagEvaluator setGate(VariantRecorder recorder, FlagEvaluator gate)
    {
        recorder.gate = gate;
        return gate;
    }
}
