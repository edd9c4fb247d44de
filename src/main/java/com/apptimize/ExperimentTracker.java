/*
 * Visits config nodes and records those that fall under the feature currently held by the
 * EmptyStage. Experiment nodes go into the experiments and timestamps maps, and exposure records
 * go into the list, all of which are supplied by the caller and kept without copying. The
 * ConfigSource decides what happens: a frozen source records nothing, and one that is neither
 * active nor preview only logs. The source and the stage are set through the static setters and
 * must be set before any visit, because the visit methods dereference them without checks.
 */
package com.apptimize;

import java.util.List;
import java.util.Map;

class ExperimentTracker extends BaseVisitor
{
    /**
     * Seven log fragments built at class load. Indices 3 and 4, and 5 and 6, are pairs that wrap
     * an experiment description.
     */
    private static final String[] strings;

    static {
        String[] decoded = new String[7];
        String epoch = "";
        int passingYear = -1;
        String income;
        int charCount;
        char[] letters;
        int start;
        String delay;
        // Passes run from slot 0, reached through the default branch because passingYear starts at
        // -1, up to slot 6, where the labeled break ends the loop.
        decode: while(true)
        {
            income = epoch;
            letters = income.toCharArray();
            charCount = letters.length;
            start = 0;

            while(start < charCount)
            {
                char original = letters[start];
                char operand;

                switch(start % 5)
                {
                    case 0:
                        operand = 87;
                        break;
                    case 1:
                        operand = 120;
                        break;
                    case 2:
                        operand = 120;
                        break;
                    case 3:
                        operand = 38;
                        break;
                    default:
                        operand = 113;
                }

                letters[start] = (char)(original ^ operand);

                ++start;
            }

            delay = new String(letters).intern();

            switch(passingYear)
            {
                case 0:
                    decoded[1] = delay;
                    epoch = "";
                    passingYear = 1;
                    break;
                case 1:
                    decoded[2] = delay;
                    epoch = "";
                    passingYear = 2;
                    break;
                case 2:
                    decoded[3] = delay;
                    epoch = "";
                    passingYear = 3;
                    break;
                case 3:
                    decoded[4] = delay;
                    epoch = "";
                    passingYear = 4;
                    break;
                case 4:
                    decoded[5] = delay;
                    epoch = "";
                    passingYear = 5;
                    break;
                case 5:
                    decoded[6] = delay;
                    break decode;
                default:
                    decoded[0] = delay;
                    epoch = "";
                    passingYear = 0;
                    break;
            }
        }
        strings = decoded;
    }

    private final Map<String,ExperimentEvent> experiments;

    private final Map<String,Long> timestamps;

    private final List<ExposureRecord> collected;

    private final ProxyConfig environment;

    /**
     * Null until setConfigSource is called.
     */
    private ConfigSource configSource;

    /**
     * Supplies the current feature. When that feature is null, visitNode records nothing.
     */
    private EmptyStage featureStage;

    public ExperimentTracker(Map<String,ExperimentEvent> experiments, Map<String,Long> timestamps, List<ExposureRecord> exposures, ProxyConfig environment)
    {
        this.experiments = experiments;

        this.timestamps = timestamps;

        this.collected = exposures;

        this.environment = environment;
    }

    @Override
    public boolean visitFeature(EventCandidate feature)
    {
        // Only logs. One message appears when the source is neither active nor preview, another
        // when it is not frozen, and both can appear for the same feature.
        if(!configSource.isActive() && !configSource.isPreview())
        {
            Logger.verbose(ConfigManager.TAG, strings[0] + feature.getName());
        }

        if(!configSource.isFrozen())
        {
            Logger.verbose(ConfigManager.TAG, strings[1] + feature.getName());
        }

        return true;
    }

    @Override
    public boolean visitNode(EventBase event)
    {
        if(featureStage.getCurrentFeature() != null)
        {
            record(featureStage.getCurrentFeature(), event);
        }

        return true;
    }

    private void record(EventCandidate feature, EventBase node)
    {
        boolean controlFlag = JsonFields.controlFlag;

        // Frozen is checked first, so a frozen source records nothing even when it is active.
        if(configSource.isFrozen())
        {
            return;
        }

        if(!configSource.isActive() && !configSource.isPreview())
        {
            Logger.verbose(ConfigManager.TAG, strings[2] + feature.getName());

            return;
        }

        if(node instanceof ExperimentEvent)
        {
            ExperimentEvent experiment = (ExperimentEvent)node;

            String participationKey = experiment.getName();

            // An experiment already present is logged before it is replaced. End events get their
            // own message and skip the general replacement message unless JsonFields.controlFlag
            // is set.
            if(experiments.containsKey(participationKey))
            {
                boolean endEvent = experiment instanceof ExperimentEndEvent;

                if(endEvent)
                {
                    Logger.debug(ConfigManager.TAG, strings[5] + EventBase.describe(participationKey) + strings[6]);
                }

                if(!endEvent || controlFlag)
                {
                    Logger.debug(ConfigManager.TAG, strings[3] + EventBase.describe(participationKey) + strings[4]);
                }
            }

            // The latest node for a name wins, and it takes the feature's timestamp, so both maps
            // stay keyed by the same experiment name.
            experiments.put(participationKey, experiment);

            timestamps.put(participationKey, feature.getTimestamp());

            // Without the flag an experiment node returns here, so a node that is both an
            // experiment and an exposure adds its record only when JsonFields.controlFlag is set.
            if(!controlFlag)
            {
                return;
            }
        }

        if(node instanceof ExposureEvent)
        {
            // Records are appended, so duplicates stay in visit order.
            collected.add(((ExposureEvent) node).getRecord());
        }
    }

    /**
     * The setters return the value they store, so a caller can assign and use it in one
     * expression.
     */
    static ConfigSource setConfigSource(ExperimentTracker tracker, ConfigSource configSource)
    {
        tracker.configSource = configSource;
        return configSource;
    }

    static EmptyStage setFeatureStage(ExperimentTracker tracker, EmptyStage featureStage)
    {
        tracker.featureStage = featureStage;
        return featureStage;
    }
}
