/*
 * Parses targeting rules from JSON into a tree of conditions and evaluates them against a
 * TargetContext. fromJson picks an Evaluator from whichever source key is present and derives the
 * value type from the operator through operatorTypes, which decides how the value is parsed; it
 * recurses for child lists. evaluate dispatches on that value type to single-value comparison,
 * list membership, set intersection, hash matching, boolean combination of children, or attribute
 * checks. Results are three-valued: Boolean.TRUE, Boolean.FALSE, or null when the condition cannot
 * be decided. getKeys walks the same tree and builds URLs from templates for key-lookup leaves.
 */
package com.apptimize;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * No shown method reassigns the fields after construction, and fromJson wraps its collection
 * values unmodifiable, so one instance can be evaluated many times against different contexts.
 */
public class Condition {

    /**
     * Extracts the input from a TargetContext. It is null when the JSON named none of the source
     * keys, and then evaluate returns null for the value-comparing types.
     */
    private Evaluator evaluator;
    private Operator operator;
    /**
     * The shape depends on valueType. NESTED_CONDITIONS holds a List<Condition>, HAS_VALUE_IN_SET
     * a List<Object> of Strings, Numbers and nulls, HAS_ANY_VALUE a Set<String>, HASHES a
     * Map<String,String>, and STRING and ATTRIBUTE_CHECK a String or Number. Any of these may be
     * null.
     */
    private Object value;

    /**
     * Derived from the operator by valueTypeOf. It picks both the parsing branch in fromJson and
     * the evaluation path in evaluate.
     */
    private ValueType valueType;

    static boolean stopLoops;

    /**
     * The configuration given to fromJson. The same instance is passed to every child condition
     * parsed from one JSON tree and to any AttributeMatcher.
     */
    private ProxyConfig environment;

    /**
     * Private, so instances come only from fromJson.
     */
    private Condition(final ValueType valueType, final Evaluator evaluator, final Operator operator, final Object value, final ProxyConfig environment) {
        this.valueType = valueType;
        this.evaluator = evaluator;
        this.operator = operator;
        this.value = value;
        this.environment = environment;
    }

    /**
     * Reads up to five optional source keys. Each key that is present replaces the evaluator
     * chosen by the ones before it. The value is then parsed by the operator's value type. The
     * count check at the end rejects JSON that names more than one source key.
     */
    public static Condition fromJson(final JSONObject json, final ProxyConfig environment) throws JSONException {
        final String keyToCompare = json.optString(strings[17], null);
        final String attributeToCompare = json.optString(strings[22], null);
        final String customPropertyKey = json.optString(strings[23], null);
        final String regex = json.optString(strings[28], null);
        final String keyLookupName = json.optString(strings[16], null);

        // The later checks override the earlier ones, but that order matters only until the
        // multi-key check below throws.
        Evaluator inputDataConverter = null;
        if (keyToCompare != null) {
            inputDataConverter = new KeyValueMatcher(keyToCompare);
        }
        if (customPropertyKey != null) {
            inputDataConverter = new CustomMatcher(customPropertyKey);
        }
        if (regex != null) {
            inputDataConverter = new RegexMatcher(regex);
        }
        if (attributeToCompare != null) {
            inputDataConverter = new AttributeMatcher(attributeToCompare, environment);
        }
        if (keyLookupName != null) {
            inputDataConverter = new KeyLookupMatcher(keyLookupName);
        }

        // optString without a default gives an empty string for a missing key. An operator absent
        // from operatorTypes becomes EVALUATION_ERROR, which evaluate answers with null.
        final Operator operator = parseOperator(json.optString(strings[24]));
        final ValueType valueType = valueTypeOf(operator);
        Object value = null;

        if (valueType == ValueType.NESTED_CONDITIONS) {
            final JSONArray conditionsJson = json.optJSONArray(strings[25]);
            if (conditionsJson != null) {
                final List<Condition> conditions = new ArrayList<Condition>();
                // Each child is parsed recursively, and the index loop keeps the children in JSON
                // order.
                for (int i = 0; i != conditionsJson.length(); ++i) {
                    try {
                        conditions.add(fromJson(conditionsJson.getJSONObject(i), environment));
                    } catch (final Exception e) {
                        // A child that fails to parse, including one naming two source keys,
                        // becomes a null placeholder instead of aborting the parent.
                        // evaluateConditions then treats it as undecided, and toJson writes it
                        // back as JSON null.
                        conditions.add(null);
                    }
                }
                value = Collections.unmodifiableList(conditions);
            }
        }
        else if (valueType == ValueType.HAS_VALUE_IN_SET) {
            final JSONArray stringsJson = json.optJSONArray(strings[26]);
            if (stringsJson != null) {
                // This local list shadows the static strings table until the block ends. Any table
                // lookup added inside this block would index the list instead.
                final List<Object> strings = new ArrayList<Object>();
                for (int i = 0; i != stringsJson.length(); ++i) {
                    if (stringsJson.isNull(i)) {
                        strings.add(null);
                        continue;
                    }
                    Object o = stringsJson.get(i);
                    // Booleans, arrays and objects are stored as null, so evaluateContains returns
                    // null for them unless an earlier element matches.
                    if (!(o instanceof String) && !(o instanceof Number))
                    {
                        strings.add(null);
                    } else {
                        strings.add(stringsJson.get(i));
                    }
                }
                value = Collections.unmodifiableList(strings);
            }
        }
        else if (valueType == ValueType.HAS_ANY_VALUE && operator == Operator.HAS_ANY_VALUE) {
            final JSONArray stringsJson = json.optJSONArray(strings[27]);
            if (stringsJson != null) {
                // A set, so duplicates collapse. Numbers are stored by toString, so 42 becomes
                // "42" and only matches the string form of an input.
                final Set<String> strings = new HashSet<String>();
                for (int i = 0; i != stringsJson.length(); ++i) {
                    if (stringsJson.isNull(i)) {
                        strings.add(null);
                        continue;
                    }
                    Object o = stringsJson.get(i);
                    if (o instanceof String) {
                        strings.add((String) stringsJson.get(i));
                    } else if (o instanceof Integer || o instanceof Number) {
                        strings.add(stringsJson.get(i).toString());
                    } else {
                        strings.add(null);
                    }
                }
                value = Collections.unmodifiableSet(strings);
            }
        }
        // Parse the map list for the has any value in collection compare operation
        else if (valueType == ValueType.HASHES && operator == Operator.HAS_ANY_MATCHING_HASH)
        {
            // A missing or non-object entry leaves the value null, which makes evaluateMapList
            // return null.
            JSONObject hashJson = json.optJSONObject(strings[19]);
            value = hashJson == null
                    ? null
                    : Collections.unmodifiableMap(Maps.castValues(JsonUtils.toMap(hashJson), String.class));
        }
        else if (valueType == ValueType.STRING || valueType == ValueType.ATTRIBUTE_CHECK)
        {
            // Only strings and numbers are accepted as single values.
            if (json.isNull(strings[18])) {
                // A JSON null yields a null value. For ATTRIBUTE_CHECK, evaluateAttribute then
                // answers by operator alone.
                value = null;
            } else {
                value = json.get(strings[21]);
                // Booleans, arrays and objects are dropped to null, so a later comparison sees no
                // value.
                if (!(value instanceof String) && !(value instanceof Number)) {
                    value = null;
                }
            }
        }
        else
        {
            // Reached for EVALUATION_ERROR. The raw value is kept only so that toJson can write it
            // back.
            Logger.debug(TAG, strings[14]);
            value = json.opt(strings[15]);
        }
        // Placed after value parsing, so children are already built before a rejected parent
        // throws. For a child, the catch above turns the throw into a null placeholder.
        if (Maps.countNonNull(keyToCompare, customPropertyKey, attributeToCompare, regex, keyLookupName) > 1) {
            throw new JSONException(strings[20]);
        }

        return new Condition(valueType, inputDataConverter, operator, value, environment);
    }

    /**
     * Reverses fromJson. The evaluator writes its own source key, then the operator name, then the
     * value under a key chosen by value type. A null value writes no value key.
     */
    public JSONObject toJson() throws JSONException {

        JSONObject json = new JSONObject();
        if (evaluator != null) {
            evaluator.addTo(json);
        }
        json.put(strings[70], operatorName(operator));

        if (value != null) {
            if (valueType == ValueType.NESTED_CONDITIONS) {
                final List<Condition> conditions = (List<Condition>) value;
                final JSONArray conditionsJson = new JSONArray();
                for (final Condition condition : conditions) {
                    if (condition == null) {
                        // Null placeholders are kept as JSON null so child positions survive a
                        // round trip.
                        conditionsJson.put(JSONObject.NULL);
                    } else {
                        conditionsJson.put(condition.toJson());
                    }
                }
                json.put(strings[72], conditionsJson);
            } else if (valueType == ValueType.HAS_VALUE_IN_SET) {
                final List<Object> values = (List<Object>) value;
                final JSONArray stringsJson = new JSONArray();
                for (Object s : values) {
                    stringsJson.put(s);
                }
                json.put(strings[67], stringsJson);
            }
            else if (valueType == ValueType.HAS_ANY_VALUE) {
                final Set<String> values = (Set<String>) value;
                final JSONArray stringsJson = new JSONArray();
                for (String s : values) {
                    stringsJson.put(s);
                }
                json.put(strings[69], stringsJson);
            }
            else if (valueType == ValueType.HASHES && operator == Operator.HAS_ANY_MATCHING_HASH)
            {
                final Map<String, String> hash = (Map<String, String>) value;
                json.put(strings[68], new JSONObject(hash));
            }
            else {
                // Used for STRING, ATTRIBUTE_CHECK and the raw value kept for EVALUATION_ERROR.
                json.put(strings[71], value);
            }
        }

        return json;
    }

    /**
     * The elements must be non-null, since toJson is called on each one.
     */
    public static JSONArray toJsonArray(final List<Condition> conditions) throws JSONException {
        final JSONArray jsonArray = new JSONArray();
        for (final Condition condition : conditions) {
            jsonArray.put(condition.toJson());
        }
        return jsonArray;
    }

    /**
     * Only single-value and list-membership conditions with an evaluator are reported, together
     * with the input resolved from the context. With org.json, putting a null value removes the
     * key, so an unresolved input leaves that key absent. Resolving can also call onMissingValue
     * on the evaluator.
     */
    public JSONObject toJsonFor(final TargetContext context) throws JSONException {
        if ((valueType != ValueType.STRING && valueType != ValueType.HAS_VALUE_IN_SET) || evaluator == null) {
            return null;
        }

        JSONObject json = toJson();
        json.put(strings[87], resolveValue(context));
        return json;
    }

    /**
     * Only a TRUE result counts. FALSE and undecided conditions are left out. Condition does not
     * override equals, so the set is keyed by identity.
     */
    public static Set<Condition> filterMatching(final List<Condition> conditions, final TargetContext context){
        final Set<Condition> matchingConditions = new HashSet<Condition>();
        for (final Condition condition : conditions) {
            final Boolean didMatch = condition.evaluate(context);
            if (didMatch != null && didMatch) {
                matchingConditions.add(condition);
            }
        }
        return matchingConditions;
    }

    /**
     * Returns the complement of filterMatching, so it includes both FALSE and undecided
     * conditions. The same instance listed twice appears once.
     */
    public static Set<Condition> filterNotMatching(final List<Condition> conditions, final TargetContext context) {
        final Set<Condition> conditionsSet = new HashSet<Condition>(conditions);
        conditionsSet.removeAll(filterMatching(conditions, context));
        return conditionsSet;
    }

    /**
     * Conditions for which toJsonFor returns null are skipped, so the array can be shorter than
     * the input.
     */
    public static JSONArray toJsonArrayFor(final Collection<Condition> conditions, final TargetContext context) throws JSONException {
        final JSONArray jsonArray = new JSONArray();
        for (final Condition condition : conditions) {
            final JSONObject singleJson = condition.toJsonFor(context);
            if (singleJson != null) {
                jsonArray.put(singleJson);
            }
        }
        return jsonArray;
    }

    /**
     * Entry point for evaluation. It dispatches on valueType, and each branch returns TRUE, FALSE
     * or null, where null means the condition cannot be decided.
     */
    public Boolean evaluate(final TargetContext context) {
        if (valueType == ValueType.EVALUATION_ERROR) {
            Logger.debug(TAG, strings[80]);
            return null;
        }

        if (valueType == ValueType.STRING
                || valueType == ValueType.HAS_VALUE_IN_SET
                || valueType == ValueType.HASHES
                || valueType == ValueType.HAS_ANY_VALUE) {
            if (evaluator == null) {
                Logger.error(TAG, strings[79]);
                return null;
            }
            // Asked before the input is resolved. It decides whether string operands are ordered
            // as versions or compared case-insensitively.
            final boolean compareAsVersions = evaluator.usesVersionComparison(context);
            final Object input = resolveValue(context);
            // Missing input from the context makes the whole condition undecided.
            if (input == null) {
                return null;
            }
            if (valueType == ValueType.STRING) {
                return evaluateSingle(input, compareAsVersions);
            }
            if (valueType == ValueType.HAS_VALUE_IN_SET) {
                return evaluateContains(input, compareAsVersions);
            }
            if (valueType == ValueType.HAS_ANY_VALUE) {
                return evaluateSetIntersects(input);
            }
            // HASHES is the only type left at this point.
            return evaluateMapList(input);
        }
        else if (valueType == ValueType.NESTED_CONDITIONS) {
            return evaluateConditions(context);
        }
        else if (valueType == ValueType.ATTRIBUTE_CHECK) {
            // Attribute checks read the context's source directly and use no evaluator.
            return evaluateAttribute(context.getSource());
        }
        else {
            Logger.severe(TAG, strings[81] + valueType);
            return null;
        }
    }

    /**
     * The guard keeps this path to STRING conditions, where value is a single String or Number.
     */
    private Boolean evaluateSingle(final Object input, final boolean compareAsVersions) {
        if (valueType != ValueType.STRING) {
            throw new IllegalStateException();
        }

        if (input == null) {
            Logger.debug(TAG, strings[13]);
            return null;
        }

        return compareValues(input, operator, value, compareAsVersions);
    }

    /**
     * Coerces mixed types before comparing. For example, input 3 against the value "3.0" turns the
     * value into Double 3.0, and EQUALS returns true. Input "abc" against the value 5 keeps "abc"
     * a String, so the type check below logs and returns null.
     */
    private static Boolean compareValues(Object lhs, final Operator operator, Object rhs, final boolean compareAsVersions) {
        if(lhs == null) {
            return null;
        }

        // A string that fails to parse stays a String, and the String-versus-Number mismatch below
        // then returns null.
        if (lhs instanceof Number && rhs instanceof String) {
            try {
                rhs = Double.valueOf((String) rhs);
            } catch (NumberFormatException e) {
                // Keep the value as it is if it is not numeric.
            }
        }

        if (lhs instanceof String && rhs instanceof Number) {
            try {
                lhs = Double.valueOf((String)lhs);
            } catch (NumberFormatException e) {
                // Keep the value as it is if it is not numeric.
            }
        }

        if (lhs instanceof String) {
            if (rhs == null) {
                Logger.warn(TAG, strings[43]);
                return null;
            }
            if (!(rhs instanceof String)) {
                Logger.warn(TAG, strings[35] + rhs + strings[34] + rhs.getClass() + strings[40]);
                return null;
            }
            return compareStrings((String) lhs, operator, (String) rhs, compareAsVersions);

        }
        else if (lhs instanceof Number) {
            if (rhs == null) {
                Logger.warn(TAG, strings[42]);
                return null;
            }
            if (!(rhs instanceof Number)) {
                Logger.warn(TAG, strings[41] + rhs + strings[39] + rhs.getClass() + strings[37]);
                return null;
            }
            return compareDoubles(((Number) lhs).doubleValue(), operator, ((Number) rhs).doubleValue());
        }
        else if (lhs instanceof Boolean && rhs == null) {
            if (operator == Operator.KEY_HAS_VALUE) {
                return (Boolean) lhs;
            }
            return null;
        }else if (!(lhs instanceof Boolean) || !(rhs instanceof String)) {
            return null;
        }else if(rhs.equals(strings[44])){
            rhs = true;
        }else if(rhs.equals(strings[36])){
            rhs = false;
        }else{
            Logger.warn(TAG, strings[38] + rhs);
            return null;
        }
        return compareBooleans((Boolean)lhs, operator, (Boolean)rhs);
    }

    /**
     * Only EQUALS is defined for booleans. Every other operator returns null after logging.
     */
    private static Boolean compareBooleans(final boolean lhs, final Operator operator, final boolean rhs) {
        Logger.verbose(TAG, strings[9] + operatorName(operator) + strings[11] + lhs + strings[12] + rhs);
        if (operator != Operator.EQUALS) {
            Logger.warn(TAG, strings[10] + operator);
            return null;
        }
        return lhs == rhs;
    }

    private static Boolean compareDoubles(final double lhs, final Operator operator, final double rhs) {
        Logger.verbose(TAG, strings[52] + operatorName(operator) + strings[54] + lhs + strings[53] + rhs);

        // Each operator compares this difference against the epsilon tolerance below, instead of
        // comparing lhs and rhs directly.
        final double diff = lhs - rhs;

        //
        // Note we should never use EQUALS or NOT_EQUALS to compare real numbers, as we should never expect
        // an exact match due to floating point limitations. We only check if the values are very similar
        // (using an arbitrarily small epsilon constant) for real numbers.
        //
        final double epsilon = 1e-8;

        // Example: 1.000000001 against 1 gives a difference of 1e-9. EQUALS is then true,
        // GREATER_THAN false and GREATER_THAN_OR_EQUALS true.
        if (operator == Operator.EQUALS) {
            return Math.abs(diff) < epsilon;
        }
        if (operator == Operator.NOT_EQUALS) {
            return Math.abs(diff) > epsilon;
        }
        if (operator == Operator.GREATER_THAN) {
            return diff > epsilon;
        }
        if (operator == Operator.GREATER_THAN_OR_EQUALS) {
            return diff > (-epsilon);  //lhs >= rhs ----> lhs - rhs >= 0 ----> lhs - rhs >= -epsilon
        }
        if (operator == Operator.LESS_THAN) {
            return diff < (-epsilon);  //lhs < rhs ----> lhs - rhs < 0 ----> lhs - rhs < -epsilon
        }
        if (operator == Operator.LESS_THAN_OR_EQUALS) {
            return diff < epsilon;  //lhs <= rhs ----> lhs - rhs <= 0 ----> lhs - rhs < epsilon
        }
        // Operators outside the six comparisons, such as the regex operators on numbers, cannot be
        // decided.
        return null;
    }

    /**
     * Regex operators are checked first, so they ignore compareAsVersions. Without version
     * ordering, only case-insensitive EQUALS and NOT_EQUALS are defined, and ordering operators
     * return null.
     */
    private static Boolean compareStrings(final String lhs, final Operator operator, final String rhs, final boolean compareAsVersions) {
        Logger.verbose(TAG, strings[58] + operatorName(operator) + strings[56] + lhs + strings[57] + rhs);

        // The condition's value is the pattern and the input is the text it is matched against.
        if (operator == Operator.MATCH_REGEX) {
            return matchesRegex(lhs, rhs);
        }
        else if (operator == Operator.NOT_MATCH_REGEX) {
            Boolean result = matchesRegex(lhs, rhs);
            // A bad pattern stays undecided instead of being inverted into true.
            if (result == null) {
                return null;
            }
            return !result;
        }
        if (!compareAsVersions) {
            if (operator == Operator.EQUALS) {
                // toLowerCase uses the default locale.
                return lhs.toLowerCase().equals(rhs.toLowerCase());
            }
            if (operator == Operator.NOT_EQUALS) {
                return !lhs.toLowerCase().equals(rhs.toLowerCase());
            }
            return null;
        }
        // Integer.parseInt inside compareVersions throws for pieces that do not parse or overflow
        // an int. The catch turns that into null.
        try {
            if (operator == Operator.EQUALS) {
                return compareVersions(lhs, rhs) == 0;
            }
            if (operator == Operator.NOT_EQUALS) {
                return compareVersions(lhs, rhs) != 0;
            }
            if (operator == Operator.GREATER_THAN) {
                return compareVersions(lhs, rhs) > 0;
            }
            if (operator == Operator.GREATER_THAN_OR_EQUALS) {
                return compareVersions(lhs, rhs) >= 0;
            }
            if (operator == Operator.LESS_THAN) {
                return compareVersions(lhs, rhs) < 0;
            }
            if (operator == Operator.LESS_THAN_OR_EQUALS) {
                return compareVersions(lhs, rhs) <= 0;
            }
            return null;
        } catch (NumberFormatException e) {
            Logger.logException(TAG, strings[55], e);
            return null;
        }
    }

    /**
     * Compiled on every call, case-insensitive, and matches() requires the whole input to match,
     * not just a substring.
     */
    private static Boolean matchesRegex(final String valueString, final String patternString) {
        try {
            final Pattern pattern = Pattern.compile(patternString, Pattern.CASE_INSENSITIVE);
            return pattern.matcher(valueString).matches();
        } catch (PatternSyntaxException ex) {
            Logger.notice(TAG, strings[0] + patternString);
            // Note: regex matching returns null for bad syntax instead of false.
            return null;
        }
    }

    /**
     * Walks children depth-first and skips null children. A leaf adds its key only when resolveKey
     * yields a non-empty string. Exceptions from any leaf abort the whole walk.
     */
    private void collectKeys(final Set<String> outKeys, final TargetContext context) throws MalformedURLException, UnsupportedEncodingException {
        if (value != null && valueType == ValueType.NESTED_CONDITIONS) {
            final List<Condition> nested = (List<Condition>) value;
            for (final Condition condition : nested) {
                if (condition != null) {
                    condition.collectKeys(outKeys, context);
                }
            }
        } else {
            final String key = resolveKey(context);
            // A template with an unfilled placeholder gives a null key, which is skipped here
            // instead of added.
            if (key == null || "".compareTo(key) == 0) {
                return;
            }
            outKeys.add(key);
        }
    }

    /**
     * Only KeyLookupMatcher leaves have keys. The lookup name selects a URL template from the
     * plan, and the template is filled from the context's values, with the context version as the
     * participant id.
     */
    private String resolveKey(final TargetContext context) throws MalformedURLException, UnsupportedEncodingException {
        if (!(evaluator instanceof KeyLookupMatcher)) {
            return null;
        }
        String template = null;
        final String lookupName = KeyLookupMatcher.keyOf((KeyLookupMatcher) evaluator);
        if (lookupName != null) {
            template = context.getPlan().getUrlTemplates().get(lookupName);
        }
        // A lookup name with no template in the plan throws ConditionException instead of skipping
        // the key.
        if (template == null) {
            throw new ConditionException(strings[51]);
        }
        return buildUrl(template, context.getValues(), context.getVersion());
    }

    /**
     * Returns null when any placeholder has no value in clientAssets. new URL throws
     * MalformedURLException if the filled template is not a valid URL.
     */
    public static String buildUrl(final String urlTemplate, final Map<String, Object> clientAssets, final int participantId) throws MalformedURLException, UnsupportedEncodingException {
        final String url = fillTemplate(urlTemplate, clientAssets);
        if (url == null) {
            return null;
        }
        return appendQuery(new URL(url), strings[59], Integer.toString(participantId)).toString();
    }

    /**
     * Replaces each placeholder found by the table pattern with the URL-encoded value named by its
     * first capture group. It returns null as soon as one name has no value, so partly filled
     * templates are never returned.
     */
    static String fillTemplate(final String template, final Map<String, Object> values) throws UnsupportedEncodingException {
        String result = template;
        final Pattern curlyBraced = Pattern.compile(strings[46]);
        Matcher matcher = curlyBraced.matcher(result);
        while (matcher.find()) {
            final Object replaceObj = values.get(matcher.group(1));
            if (replaceObj == null) {
                return null;
            }
            final String replaceString = replaceObj.toString();

            // URL encode the string, since it's inserted into a URL.
            final String encodedReplaceement = URLEncoder.encode(replaceString, strings[45]);
            result = matcher.replaceFirst(encodedReplaceement);

            // Skip past the previously-processed section in the loop.
            final int skipTo = matcher.start(0) + encodedReplaceement.length();
            // A fresh matcher is needed because the string changed. The region limits the search
            // to text after the replacement.
            matcher = curlyBraced.matcher(result);
            matcher.region(skipTo, result.length());
        }
        return result;
    }

    static URL appendQuery(final URL url, final String key, final String value) throws MalformedURLException, UnsupportedEncodingException {
        // Only this branch test reads the existing query. The new pair is appended to the URL's
        // full string form.
        final String existingQuery = url.getQuery();
        final StringBuilder newQuery = new StringBuilder();
        if (existingQuery != null && existingQuery.length() != 0) {
            newQuery.append("");
        } else {
            newQuery.append("");
        }

        newQuery.append(URLEncoder.encode(key.toString(), strings[78]));
        newQuery.append("");
        newQuery.append(URLEncoder.encode(value.toString(), strings[77]));

        // The concatenation is parsed again as a URL, so an invalid result throws
        // MalformedURLException.
        return new URL(url.toString() + newQuery.toString());
    }

    /**
     * Public entry for key collection. The set removes duplicate keys from different leaves.
     */
    public Set<String> getKeys(final TargetContext context) throws MalformedURLException, UnsupportedEncodingException {
        final Set<String> keys = new HashSet<String>();
        collectKeys(keys, context);
        return keys;
    }

    /**
     * Splits both strings into numeric pieces with versionPattern and compares them piece by
     * piece. A side that runs out counts as 0, so pieces 1,2 and 1,2,0 compare equal. Pieces
     * compare as numbers, so 2,10 is greater than 2,9. Returns -1, 0 or +1.
     */
    static int compareVersions(final String lhs, final String rhs) {
        final Matcher lmatcher = versionPattern.matcher(lhs);
        final Matcher rmatcher = versionPattern.matcher(rhs);
        boolean le = true;
        boolean re = true;
        // The loop continues while either side still finds a piece. Once both run out, every piece
        // has matched.
        while (le || re) {
            int l = 0;
            le = lmatcher.find();
            if (le) {
                l = Integer.parseInt(lmatcher.group());
            }
            int r = 0;
            re = rmatcher.find();
            if (re) {
                r = Integer.parseInt(rmatcher.group());
            }
            if (l < r) {
                return -1;
            } else if (l > r) {
                return +1;
            }
        }
        return 0;
    }

    /**
     * The input is compared for equality against each list element. A match makes the result true.
     * A null element or an undecided comparison makes it null unless a later element matches.
     * Example: list ["a", null, "b"] with input "b" gives TRUE, and with input "c" gives null. An
     * empty list gives FALSE.
     */
    private Boolean evaluateContains(final Object input, final boolean compareAsVersions) {
        if (valueType != ValueType.HAS_VALUE_IN_SET) {
            throw new IllegalStateException();
        }
        if (value == null) {
            return null;
        }

        final List<Object> list = (List<Object>) value;
        if (input == null) {
            Logger.debug(TAG, strings[2]);
            return null;
        }

        Logger.verbose(TAG, strings[7] + operatorName(operator) + strings[3] + input + strings[6] + list);

        // For each element in the list, do an equals comparison. A match makes the result true;
        // a null element or a failed comparison makes it null unless a later element matches.
        Boolean result = Boolean.FALSE;
        for (final Object conditionValue : list) {
            if (conditionValue == null) {
                result = null;
                Logger.verbose(TAG, strings[5] + input + strings[8]);
                continue;
            }
            // A quick identity or equals match before the slower coercing comparison.
            if(input.equals(conditionValue)){
                    result = Boolean.TRUE;
                    Logger.verbose(TAG, strings[1] + input + strings[4] + conditionValue);
                    break;
            }
            // Handles what equals misses: Integer 3 against "3", case-insensitive strings, and
            // version equality when compareAsVersions is set.
            Boolean compared = compareValues(input, Operator.EQUALS, conditionValue, compareAsVersions);
            if (compared == null) {
                result = null;
            } else if (compared) {
                result = Boolean.TRUE;
                break;
            }
        }
        // Undecided stays undecided, so NOT_HAS_VALUE_IN_SET never inverts a null.
        if (result == null) {
            return null;
        }

        if (operator == Operator.NOT_HAS_VALUE_IN_SET) {
            return !result;
        } else if (operator != Operator.HAS_VALUE_IN_SET) {
            return null;
        }

        return result;
    }

    /**
     * The input must be a Set<String>, since it is cast without a type check. The result ignores
     * the operator beyond its value type.
     */
    private Boolean evaluateSetIntersects(final Object input) {
        if (valueType != ValueType.HAS_ANY_VALUE) {
            throw new IllegalStateException();
        }
        if (value == null) {
            return null;
        }

        final Set<String> compareSet = (Set<String>)value;
        if (input == null) {
            Logger.debug(TAG, strings[65]);
            return null;
        }

        Logger.verbose(TAG, strings[66] + operatorName(operator) + strings[64] + input + strings[63] + compareSet);

        // Logic is as follows
        // constraint contains values [a, b, c]
        // environment contains values [d, e, f]
        // intersection of environment and constraint is empty => false
        Set<String> envSet = (Set<String>)input;
        // Copies into a temporary set, because the stored set is unmodifiable and retainAll would
        // otherwise change it. Example: [a, b, c] against [c, d] leaves {c}, so the result is
        // true. Null entries in both sets also count as an intersection.
        Set<String> tempSet = new HashSet<String>(compareSet);
        tempSet.retainAll(envSet);

        boolean didIntersect = !tempSet.isEmpty();
        return new Boolean(didIntersect);
    }

    /**
     * The input must be a List of String maps. It returns true for the first element that the
     * stored map accepts, and false for an empty list.
     */
    private Boolean evaluateMapList(final Object input) {

        // "in" comparison (checks if a variable "has any value" in values)
        if (valueType != ValueType.HASHES) {
            throw new IllegalStateException();
        }

        if (operator != Operator.HAS_ANY_MATCHING_HASH) {
            Logger.error(TAG, strings[33] + operator);
            return null;
        }

        if (value == null) {
            return null;
        }

        final Map<String, String> condition = (Map<String, String>)value;
        // Casting null succeeds, so the null check below still runs before the list is used.
        final List<Map<String, String>> environmentValue = (List<Map<String, String>>)input;

        if (input == null) {
            Logger.debug(TAG, strings[29]);
            return null;
        }

        Logger.verbose(TAG, strings[31] + operatorName(operator) + strings[32] + input + strings[30] + condition);

        MapComparator conditionComp = new MapComparator(condition);
        for (Map<String, String> envElement : environmentValue) {
            MapComparator envComp = new MapComparator(envElement);
            // A non-negative result from MapComparator.compare counts as a match.
            if (conditionComp.compare(envComp, new ComparisonOptions()) >= 0) {
                return true;
            }
        }

        return false;
    }

    /**
     * Combines child results with three-valued logic. A null child counts as undecided. A list
     * with no children returns null.
     */
    private Boolean evaluateConditions(final TargetContext context) {
        if (valueType != ValueType.NESTED_CONDITIONS) {
            throw new IllegalStateException();
        }

        if (value == null) {
            return null;
        }

        final List<Condition> conditions = (List<Condition>) value;
        if (conditions.size() < 1) {
            Logger.info(TAG, strings[84]);
            return null;
        }

        // AND stops at the first FALSE. Otherwise any undecided child makes the result null.
        // Example: [TRUE, null, FALSE] gives FALSE, and [TRUE, null] gives null.
        if (operator == Operator.AND) {
            Boolean result = Boolean.TRUE;
            for (final Condition condition : conditions) {
                if (condition == null) {
                    result = null;
                    continue;
                }
                final Boolean subResult = condition.evaluate(context);
                if (subResult == null) {
                    result = null;
                    continue;
                }
                else if (!subResult) {
                    result = Boolean.FALSE;
                    break;
                }
            }
            return result;
        }
        else if (operator == Operator.OR) {
            Boolean result = Boolean.FALSE;
            for (final Condition condition : conditions) {
                if (condition == null) {
                    result = null;
                    continue;
                }
                final Boolean subResult = condition.evaluate(context);
                if (subResult == null) {
                    result = null;
                    continue;
                }
                else if (subResult) {
                    result = Boolean.TRUE;
                    break;
                }
            }
            return result;
        }
        else if (operator == Operator.NOT) {
            if (conditions.size() != 1) {
                Logger.severe(TAG, strings[86]);
                return null;
            }
            final Condition subCondition = conditions.get(0);
            if (subCondition == null) {
                return null;
            }
            final Boolean subResult = subCondition.evaluate(context);
            if (subResult == null) {
                return null;
            }
            return !subResult;
        }
        else if (operator == Operator.ONLY || operator == Operator.NONE) {
            if (conditions.size() != 1) {
                Logger.severe(TAG, strings[85] + operatorName(operator) + strings[83]);
                return null;
            }
            Boolean result = Boolean.valueOf(operator == Operator.ONLY);
            final Condition subCondition = conditions.get(0);
            if(subCondition == null) {
                return result;
            }
            final Boolean subResult = subCondition.evaluate(context);
            if (subResult == null) {
                return result;
            }
            return subResult.equals(result);
        }
        else {
            return null;
        }
    }

    /**
     * The value holds the attribute name. A non-String value, such as a Number or null, skips the
     * lookup: the negative operators return true and the positive ones false.
     */
    private Boolean evaluateAttribute(final TargetSource attributeSource) {
        if (value != null && value instanceof String) {
            if (operator == Operator.DO_NOT_HAVE_ATTRIBUTE) {
                // lookupAttribute also returns null when the attribute is present but holds null,
                // or when its getter throws. Those cases count as not having it.
                return lookupAttribute((String)value, attributeSource) == null;
            } else if (operator == Operator.HAS_ATTRIBUTE) {
                return lookupAttribute((String)value, attributeSource) != null;
            } else if (operator == Operator.HAS_TRUTHY_ATTRIBUTE) {
                // Truthy and falsy checks test presence only through hasAttribute and do not read
                // the attribute's value.
                return hasAttribute((String)value, attributeSource);
            } else if (operator == Operator.HAS_FALSY_ATTRIBUTE) {
                return !hasAttribute((String)value, attributeSource);
            } else if (operator == Operator.TRACK_HAS_ATTRIBUTE) {
                // The TRACK operators ignore the source. They test whether the value string parses
                // as an operator, and parseOperator logs an error when it does not.
                return parseOperator((String)value) != Operator.UNKNOWN;
            }  else if (operator == Operator.TRACK_DOES_NOT_HAVE_ATTRIBUTE) {
                return parseOperator((String)value) == Operator.UNKNOWN;
            } else {
                Logger.warn(TAG, strings[47] + operatorName(operator));
                return null;
            }
        } else {
            if (operator == Operator.DO_NOT_HAVE_ATTRIBUTE || operator == Operator.HAS_FALSY_ATTRIBUTE || operator == Operator.TRACK_DOES_NOT_HAVE_ATTRIBUTE) {
                return Boolean.TRUE;
            } else if (operator == Operator.HAS_ATTRIBUTE || operator == Operator.HAS_TRUTHY_ATTRIBUTE || operator == Operator.TRACK_HAS_ATTRIBUTE) {
                return Boolean.FALSE;
            } else {
                Logger.warn(TAG, strings[48] + operatorName(operator));
                return null;
            }
        }
    }

    /**
     * Requires a non-null evaluator, which both callers check first. A null result calls
     * onMissingValue, so each unresolved call from evaluate or toJsonFor triggers it once.
     */
    private Object resolveValue(final TargetContext context) {
        if (valueType != ValueType.STRING
                && valueType != ValueType.HAS_VALUE_IN_SET
                && valueType != ValueType.HASHES
                && valueType != ValueType.HAS_ANY_VALUE) {
            throw new IllegalStateException(strings[82]);
        }

        final Object strValue = evaluator.valueFor(context);
        if (strValue == null) {
            evaluator.onMissingValue();
        }
        return strValue;
    }

    /**
     * Checks presence first so that absent attributes are never read. A RuntimeException from the
     * getter is logged and treated as absent.
     */
    private static Object lookupAttribute(final String name, final TargetSource attributeSource) {
        if (!hasAttribute(name, attributeSource)) {
            return null;
        }

        try {
            final Object attributeValue = attributeSource.getAttribute(name);
            if (attributeValue == null) {
                Logger.info(TAG, strings[62] + name);
            }
            return attributeValue;
        } catch (final RuntimeException e) {
            Logger.logException(TAG, strings[61] + name, e);
            Logger.info(TAG, strings[60] + name);
            return null;
        }
    }

    /**
     * Logs each absent attribute at info level before returning false.
     */
    private static boolean hasAttribute(final String name, final TargetSource attributeSource) {
        final boolean has = attributeSource.hasAttribute(name);
        if (!has) {
            Logger.info(TAG, strings[50] + name + strings[49]);
        }
        return has;
    }

    /**
     * UNKNOWN is logged but still returned. It has no entry in operatorTypes, so valueTypeOf maps
     * it to EVALUATION_ERROR.
     */
    static Operator parseOperator(final String str) {
        final Operator op = Operator.fromString(str);
        if (op == Operator.UNKNOWN) {
            Logger.error(TAG, strings[74] + str + strings[73]);
        }
        return op;
    }

    /**
     * Logs a warning for UNKNOWN but still returns its toString for logs and JSON.
     */
    static String operatorName(final Operator operator) {
        if (operator == Operator.UNKNOWN) {
            Logger.warn(TAG, strings[88] + operator + strings[89]);
        }
        return operator.toString();
    }

    /**
     * Operators missing from the table become EVALUATION_ERROR, which makes evaluate return null.
     */
    static ValueType valueTypeOf(final Operator operator) {
        if (operatorTypes.containsKey(operator)) {
            return operatorTypes.get(operator);
        }
        Logger.warn(TAG, strings[75] + operator + strings[76]);
        return ValueType.EVALUATION_ERROR;
    }

    // Encoded string literals, decoded once when the class is loaded.
    private static final String[] strings = {
        decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""),
        decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""),
        decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""),
        decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""),
        decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""),
        decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""),
        decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""),
        decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""),
        decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode("")
    };
    /**
     * The class simple name, used as the log tag on every logging call here.
     */
    private static final String TAG = Condition.class.getSimpleName();
    /**
     * Filled by the static block below with 24 operators. Any operator not listed evaluates to
     * null through EVALUATION_ERROR.
     */
    private static final Map<Operator, ValueType> operatorTypes = new HashMap<Operator, ValueType>();
    static {
        operatorTypes.put(Operator.EQUALS, ValueType.STRING);
        operatorTypes.put(Operator.NOT_EQUALS, ValueType.STRING);
        operatorTypes.put(Operator.MATCH_REGEX, ValueType.STRING);
        operatorTypes.put(Operator.NOT_MATCH_REGEX, ValueType.STRING);
        operatorTypes.put(Operator.GREATER_THAN, ValueType.STRING);
        operatorTypes.put(Operator.GREATER_THAN_OR_EQUALS, ValueType.STRING);
        operatorTypes.put(Operator.LESS_THAN, ValueType.STRING);
        operatorTypes.put(Operator.LESS_THAN_OR_EQUALS, ValueType.STRING);
        operatorTypes.put(Operator.KEY_HAS_VALUE, ValueType.STRING);
        operatorTypes.put(Operator.HAS_ANY_MATCHING_HASH, ValueType.HASHES);
        operatorTypes.put(Operator.HAS_VALUE_IN_SET, ValueType.HAS_VALUE_IN_SET);
        operatorTypes.put(Operator.NOT_HAS_VALUE_IN_SET, ValueType.HAS_VALUE_IN_SET);
        operatorTypes.put(Operator.HAS_ANY_VALUE, ValueType.HAS_ANY_VALUE);
        operatorTypes.put(Operator.AND, ValueType.NESTED_CONDITIONS);
        operatorTypes.put(Operator.OR, ValueType.NESTED_CONDITIONS);
        operatorTypes.put(Operator.NOT, ValueType.NESTED_CONDITIONS);
        operatorTypes.put(Operator.ONLY, ValueType.NESTED_CONDITIONS);
        operatorTypes.put(Operator.NONE, ValueType.NESTED_CONDITIONS);
        operatorTypes.put(Operator.DO_NOT_HAVE_ATTRIBUTE, ValueType.ATTRIBUTE_CHECK);
        operatorTypes.put(Operator.HAS_ATTRIBUTE, ValueType.ATTRIBUTE_CHECK);
        operatorTypes.put(Operator.HAS_TRUTHY_ATTRIBUTE, ValueType.ATTRIBUTE_CHECK);
        operatorTypes.put(Operator.HAS_FALSY_ATTRIBUTE, ValueType.ATTRIBUTE_CHECK);
        operatorTypes.put(Operator.TRACK_HAS_ATTRIBUTE, ValueType.ATTRIBUTE_CHECK);
        operatorTypes.put(Operator.TRACK_DOES_NOT_HAVE_ATTRIBUTE, ValueType.ATTRIBUTE_CHECK);
    }
    /**
     * Initialized after the string table. decode reads no static field, so it already works while
     * the table is being built.
     */
    private static final Pattern versionPattern = Pattern.compile(decode(""));

    // XORs each character with a key that repeats every five characters.
    private static String decode(final String encoded) {
        final char[] chars = encoded.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            final int key;
            // index % 5 picks the key position, so index 7 uses position 2, key 26, and index 5
            // reuses the first key, 36.
            switch (index % 5) {
                case 0:
                    key = 36;
                    break;
                case 1:
                    key = 52;
                    break;
                case 2:
                    key = 26;
                    break;
                case 3:
                    key = 27;
                    break;
                default:
                    key = 46;
                    break;
            }
            // Applying the same XOR again restores the character, so one routine serves both
            // directions.
            chars[index] = (char) (chars[index] ^ key);
        }
        // intern returns the pooled instance, so equal decoded strings share one object.
        return new String(chars).intern();
    }
}
