/*
 * Yields the target context's profile records that have at least one key fully matching a regular
 * expression, or null when none match or the expression fails to compile.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * Selects the records (profiles) that hold a key matching the regular expression.
 */
class RegexMatcher extends Evaluator
{
    RegexMatcher(String regex)
    {
        super(regex, keys[2]);
    }

    @Override
    Object valueFor(TargetContext context)
    {
        final Pattern pattern;
        try
        {
            // The pattern is compiled anew on every evaluation; a bad expression gives null, the
            // same as no match, instead of throwing.
            pattern = Pattern.compile(name);
        }
        catch (PatternSyntaxException e)
        {
            return null;
        }
        List<Map<String, Object>> matching = new ArrayList<Map<String, Object>>();
        for (Map<String, Object> record : context.getRecords())
        {
            for (String key : record.keySet())
            {
                // matches() needs the whole key to match, so pattern id matches key id but not
                // user_id.
                if (pattern.matcher(key).matches())
                {
                    matching.add(record);
                    // Stops at the first matching key so a record with several matching keys is
                    // added only once.
                    break;
                }
            }
        }
        // An empty result becomes null, so callers see no value rather than an empty list.
        return matching.isEmpty() ? null : matching;
    }
}
