/*
 * Extends the collecting visitor with a chain of stage visitors ahead of a final handler, and with
 * per-user variant allocation. allocate() must run before isAllocated() is asked, and each call
 * replaces the previous result.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.Adler32;

/**
 * Walks a config through its stages and then the handler. Allocates each user one variant per experiment,
 * by a hash of the sdk key, the user id and the experiment name.
 */
class ConfigWalker extends CollectingVisitor
{
    private final ChainedHandler stages;
    private final String sdkKey;
    private final String userId;
    private final Set<Long> allocated = new HashSet<Long>();

    ConfigWalker(String sdkKey, String userId, ConfigVisitor handler)
    {
        this(new ChainedHandler(), sdkKey, userId, handler);
    }

    private ConfigWalker(ChainedHandler stages, String sdkKey, String userId, ConfigVisitor handler)
    {
        // The stages chain is handed on together with the handler, so stages added later through
        // add() join the chain the superclass walks.
        super(new ChainedHandler(stages, handler));
        this.stages = stages;
        this.sdkKey = sdkKey;
        this.userId = userId;
    }

    ConfigWalker add(ConfigVisitor stage)
    {
        stages.add(stage);
        return this;
    }

    void allocate(ExperimentConfig config)
    {
        // Clearing first means isAllocated answers only for the most recent config.
        allocated.clear();
        // A LinkedHashMap groups the variants by experiment name while keeping their first-seen
        // order, and that order decides which index each variant gets.
        Map<String, List<Variant>> byExperiment = new LinkedHashMap<String, List<Variant>>();
        for (Variant variant : config.collectVariants())
        {
            List<Variant> variants = byExperiment.get(variant.getExperimentName());
            if (variants == null)
            {
                variants = new ArrayList<Variant>();
                byExperiment.put(variant.getExperimentName(), variants);
            }
            variants.add(variant);
        }
        for (Map.Entry<String, List<Variant>> entry : byExperiment.entrySet())
        {
            Adler32 hash = new Adler32();
            // String.valueOf turns a null key or id into the text "null" rather than failing.
            hash.update(String.valueOf(sdkKey).getBytes());
            hash.update(String.valueOf(userId).getBytes());
            hash.update(String.valueOf(entry.getKey()).getBytes());
            List<Variant> variants = entry.getValue();
            // Adler32 gives a non-negative value below 2^32, so the modulus is a valid index; for
            // example a hash of 1000 with three variants picks index 1000 % 3 = 1, the second
            // variant.
            allocated.add(variants.get((int) (hash.getValue() % variants.size())).getId());
        }
    }

    boolean isAllocated(Variant variant)
    {
        return allocated.contains(variant.getId());
    }
}
