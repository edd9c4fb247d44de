/*
 * Visitor that logs configuration events and variant choices under ConfigManager's tag, using
 * message texts built once in the static block. Source, session state and evaluator are set after
 * construction through the static setters. visitEvent and visitVariant read them, so the fields
 * they use must be set before the first visit. Every visit returns true.
 */
package com.apptimize;

class ReportingVisitor extends BaseVisitor
{
    // Log texts are stored masked and unmasked once when the class is loaded.
    private static final String[] messages;

    static
    {
        // Eight entries, read directly as messages[0] to messages[7] below, so the array must keep
        // at least eight.
        String[] masked = { "", "", "", "", "", "", "", "" };
        messages = new String[masked.length];
        for(int index = 0; index < masked.length; index++)
        {
            messages[index] = unmask(masked[index]);
        }
    }

    private static String unmask(String masked)
    {
        // XORs each character with one of five keys selected by position modulo 5, then interns
        // the result.
        char[] chars = masked.toCharArray();
        for(int position = 0; position < chars.length; position++)
        {
            int key;
            switch(position % 5)
            {
                case 0:
                    key = 23;
                    break;
                case 1:
                    key = 121;
                    break;
                case 2:
                    key = 71;
                    break;
                case 3:
                    key = 125;
                    break;
                default:
                    key = 46;
                    break;
            }
            chars[position] = (char) (chars[position] ^ key);
        }
        return new String(chars).intern();
    }

    /**
     * These three fields are null until their static setters assign them.
     */
    private ConfigSource source;
    private SessionState sessionState;
    private FlagEvaluator evaluator;

    private ReportingVisitor()
    {

    }

    /**
     * The access argument is ignored; construction delegates to the private constructor.
     */
    ReportingVisitor(VisitorAccess access)
    {
        this();
    }


    @Override
    public boolean visitEvent(EventNode event)
    {
        // Logs only when the source is neither quiet nor disabled.
        if(!source.isQuietMode() && !source.isDisabled())
        {
            Logger.info(ConfigManager.TAG, messages[7]);
        }
        return true;
    }

    @Override
    public boolean visitVariant(Variant variant)
    {
        boolean debug = JsonFields.flag;
        if(!source.isQuietMode() && !source.isDisabled())
        {
            // Variant name comes first, then experiment name; when the session is also active, a
            // warning follows.
            Logger.info(ConfigManager.TAG, messages[2] + variant.getVariantName() + messages[0] + variant.getExperimentName());
            if(sessionState.isActive())
            {
                Logger.warn(ConfigManager.TAG, messages[1]);
            }
        }

        // Independent of the quiet check above: an active session always logs this
        // experiment-then-variant line.
        if(sessionState.isActive())
        {
            Logger.info(ConfigManager.TAG, messages[5] + variant.getExperimentName() + messages[4] + variant.getVariantName());

            if(!debug)
            {
                return true;
            }
        }

        // Reached when the session is inactive, or when the debug flag is set; logs a third line
        // only if the evaluator is enabled.
        if(evaluator.isEnabled())
        {
            Logger.info(ConfigManager.TAG, messages[6] + variant.getExperimentName() + messages[3] + variant.getVariantName());
        }


        return true;
    }

    /**
     * Each static setter assigns its field and returns the same value it assigned.
     */
    static ConfigSource setSource(ReportingVisitor visitor, ConfigSource source)
    {
        visitor.source = source;
        return source;
    }

    static SessionState setSessionState(ReportingVisitor visitor, SessionState sessionState)
    {
        visitor.sessionState = sessionState;
        return sessionState;
    }

    static FlagEvaluator setEvaluator(ReportingVisitor visitor, FlagEvaluator evaluator)
    {
        visitor.evaluator = evaluator;
        return evaluator;
    }

}
