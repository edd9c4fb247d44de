/*
 * Tests targeting: Condition.evaluate against a TargetContext, the ConfigWalker pipeline that
 * decides which variants a FlagEvaluator enables, and JSON parsing of configs and ConfigPairs.
 * Package classes are built by reflection through make. context() supplies fixed values, defaults,
 * flags, records, groups and a plan, and config() supplies an experiment with two variants under a
 * given targeting document. evaluate yields TRUE, FALSE or null, and the assertions show null
 * wherever a value is missing, cannot be compared or a lookup fails.
 */
package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.reflect.Constructor;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TargetingConfigTest
{
    private static final List<Object> NONE = Collections.emptyList();

    /**
     * args must fit the first constructor that getDeclaredConstructors returns, which for a class
     * with one constructor is that one; setAccessible lets package or private constructors be
     * called.
     */
    private static <T> T make(Class<T> type, Object... args) throws Exception
    {
        Constructor<?> k = type.getDeclaredConstructors()[0];
        k.setAccessible(true);
        return type.cast(k.newInstance(args));
    }

    /**
     * The value type is derived from the operator, so callers pass only operator, evaluator and
     * value; the last constructor argument is always null here.
     */
    private static Condition c(Operator op, Evaluator ev, Object value) throws Exception
    {
        return make(Condition.class, Condition.valueTypeOf(op), ev, op, value, null);
    }

    /**
     * "a" holds 1, "nul" is present with a null value, and "boom" is present but SOURCE throws
     * when it is read; the attribute tests rely on each of these three cases.
     */
    private static final Map<String, Object> ATTRS = new HashMap<String, Object>();
    static
    {
        ATTRS.put("a", 1);
        ATTRS.put("nul", null);
        ATTRS.put("boom", 0);
    }

    /**
     * hasAttribute is true for all three ATTRS keys, yet HAS_ATTRIBUTE below is TRUE only for "a":
     * a null value and a throwing read both give FALSE.
     */
    private static final TargetSource SOURCE = new TargetSource()
    {
        public boolean hasAttribute(String name) { return ATTRS.containsKey(name); }
        public Object getAttribute(String name)
        {
            if (name.equals("boom")) throw new IllegalStateException();
            return ATTRS.get(name);
        }
        public Map<String, Object> values() { return ATTRS; }
    };

    /**
     * Takes alternating keys and values; keys must be Strings, and an odd count throws
     * ArrayIndexOutOfBoundsException at kv[i + 1].
     */
    private static Map<String, Object> map(Object... kv)
    {
        Map<String, Object> m = new HashMap<String, Object>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    private static TargetContext context() throws Exception
    {
        Map<String, Boolean> flags = Collections.singletonMap("f", true);
        Map<String, Set<String>> groups = Collections.<String, Set<String>>singletonMap("g", new HashSet<String>(Arrays.asList("x", "y")));
        List<Map<String, Object>> records = Collections.singletonList(map("rk", "rv", "o", "p"));
        // The values are n=5, s="Hello" and k="val"; the defaults are v="1.2" and k="dev"; there
        // is one flag f=true, one record {rk=rv, o=p} and one group g={x, y}; the plan maps t to a
        // template with an {x} placeholder, and the version is 0.
        return new TargetContext(SOURCE, map("n", 5, "s", "Hello", "k", "val"), map("v", "1.2", "k", "dev"), flags, records, groups,
                new TargetPlan(Collections.singletonMap("t", "http://127.0.0.1/{x}")), 0);
    }

    private static ExperimentConfig config(String targeting) throws Exception
    {
        // The two variants have ids 1 and 2 under experiment "e" and differ in name and in their
        // sixth argument, 0 against 1.
        Variant a = new Variant(1, "a", "e", 9, 0, 0, null, new Variant.Content(Collections.<ExposureRecord>emptyList()), Collections.<EventBase>emptyList());
        Variant b = new Variant(2, "b", "e", 9, 0, 1, null, new Variant.Content(Collections.<ExposureRecord>emptyList()), Collections.<EventBase>emptyList());
        ConditionNode node = make(ConditionNode.class, NONE, NONE, null, Arrays.asList(a, b), NONE);
        JSONObject t = new JSONObject(targeting);
        // The config has id 7 and name "cfg"; only its targeting varies between tests, and a flag
        // named "cfg" is what forces it in featureFlagThroughFlagEvaluator.
        return make(ExperimentConfig.class, 7, "cfg", 4, NONE, Arrays.asList("k"), Targeting.fromJson(t, null),
                Schedule.fromJson(new JSONObject(), null), Arrays.asList(node), NONE, NONE, NONE);
    }

    private static Map<Long, Boolean> walk(ExperimentConfig cfg, TargetContext p, Set<Long> overrides)
    {
        // Maps each visited variant id to whether the evaluator had it enabled at that moment;
        // visitVariant returns true so the walk goes on to the next variant.
        final Map<Long, Boolean> seen = new HashMap<Long, Boolean>();
        final FlagEvaluator evaluator = new FlagEvaluator();
        ConfigSource source = new ConfigSource(p);
        ForwardingStage forwardingStage = new ForwardingStage();
        ExperimentIdFilter idFilter = new ExperimentIdFilter(overrides);
        ConfigWalker walker = new ConfigWalker("key", "user", new BaseVisitor()
        {
            @Override
            public boolean visitVariant(Variant v)
            {
                seen.put(v.getId(), evaluator.isEnabled());
                return true;
            }
        });
        // Stages are added in the order source, id filter, forwarding stage, evaluator.
        walker.add(source);
        walker.add(idFilter);
        walker.add(forwardingStage);
        walker.add(evaluator);
        // The links between stages are set after add and before accept: the evaluator reads the
        // other three stages, and the forwarding stage holds the walker.
        evaluator.forwardingStage = forwardingStage;
        evaluator.source = source;
        evaluator.idFilter = idFilter;
        forwardingStage.walker = walker;
        cfg.accept(walker);
        return seen;
    }

    @Test
    public void configPairDocumentParsesAndWritesBack() throws Exception
    {
        // A one-entry nested document with the number 5 parses to a Variant with id 5; toJson does
        // not give the same text back, since the inner value comes out as false.
        ConfigPair pair = ConfigPair.fromJson(new JSONObject("{\"\":{\"\":5}}"), null);
        assertTrue(pair.definition instanceof Variant);
        assertEquals(5L, pair.definition.getId());
        assertEquals("{\"\":{\"\":false}}", pair.toJson().toString());
    }

    @Test
    public void conditionJudgedAgainstManagerContext() throws Exception
    {
        // The flags now hold only k=true and the groups are empty; the with* calls return a
        // context whose version here is 3.
        TargetContext p = context().withFlags(Collections.singletonMap("k", true))
                .withGroups(Collections.<String, Set<String>>emptyMap()).withVersion(3);
        assertEquals(3, p.getVersion());
        assertNull(Condition.fromJson(new JSONObject(), null).evaluate(p));
        assertEquals(Boolean.TRUE, c(Operator.EQUALS, new KeyValueMatcher("k"), "").evaluate(p));
        // Group g holds {x, y} in context(), but the groups were emptied above, so the lookup
        // finds nothing and gives null.
        assertNull(c(Operator.HAS_ANY_VALUE, new KeyLookupMatcher("g"), Collections.singleton("x")).evaluate(p));
        try
        {
            // A document whose only entry names an operator and gives nothing else throws
            // JSONException.
            Condition.fromJson(new JSONObject("{\"\":\"EQUALS\"}"), null);
            fail();
        }
        catch (JSONException expected)
        {
        }
    }

    @Test
    public void featureFlagThroughFlagEvaluator() throws Exception
    {
        TargetContext p = context();
        // With empty targeting both variants are visited and exactly one is enabled, as the XOR
        // below checks.
        Map<Long, Boolean> allocated = walk(config("{}"), p, Collections.<Long>emptySet());
        assertEquals(2, allocated.size());
        assertTrue(allocated.get(1L) ^ allocated.get(2L));
        // An override for id 2 enables variant 2 and disables variant 1, whatever the allocation
        // above was.
        Map<Long, Boolean> overridden = walk(config("{}"), p, Collections.singleton(2L));
        assertEquals(Boolean.FALSE, overridden.get(1L));
        assertEquals(Boolean.TRUE, overridden.get(2L));
        // One empty condition in the targeting leaves both variants disabled.
        Map<Long, Boolean> untargeted = walk(config("{\"\":[{}]}"), p, Collections.<Long>emptySet());
        assertEquals(Boolean.FALSE, untargeted.get(1L));
        assertEquals(Boolean.FALSE, untargeted.get(2L));
        // A flag named after the config ("cfg") enables both variants despite that same targeting.
        Map<Long, Boolean> forced = walk(config("{\"\":[{}]}"), p.withFlags(Collections.singletonMap("cfg", true)), Collections.<Long>emptySet());
        assertEquals(Boolean.TRUE, forced.get(1L));
        assertEquals(Boolean.TRUE, forced.get(2L));
    }

    @Test
    public void conditionOperatorsAndValueTypes() throws Exception
    {
        TargetContext p = context();
        KeyValueMatcher n = new KeyValueMatcher("n");
        KeyValueMatcher s = new KeyValueMatcher("s");
        KeyValueMatcher f = new KeyValueMatcher("f");
        // The string "4" is read as a number, so 5 > 4 is TRUE; 5 and 5.0 count as equal, while
        // "abc" against a number gives null.
        assertEquals(Boolean.TRUE, c(Operator.GREATER_THAN, n, "4").evaluate(p));
        assertEquals(Boolean.TRUE, c(Operator.LESS_THAN_OR_EQUALS, n, 5).evaluate(p));
        assertEquals(Boolean.FALSE, c(Operator.NOT_EQUALS, n, 5.0).evaluate(p));
        assertNull(c(Operator.EQUALS, n, "abc").evaluate(p));
        // String equality and regex matching both ignore case ("Hello" against "hELLO" and
        // "h.*O"); an invalid pattern "(" gives null, and GREATER_THAN on a string gives null.
        assertEquals(Boolean.TRUE, c(Operator.EQUALS, s, "hELLO").evaluate(p));
        assertEquals(Boolean.TRUE, c(Operator.MATCH_REGEX, s, "h.*O").evaluate(p));
        assertNull(c(Operator.NOT_MATCH_REGEX, s, "(").evaluate(p));
        assertNull(c(Operator.GREATER_THAN, s, "a").evaluate(p));
        // v exists only in the defaults, and KeyValueMatcher gives null for it.
        assertNull(c(Operator.EQUALS, new KeyValueMatcher("v"), "1.2").evaluate(p));
        // For flag f only EQUALS with an empty string is TRUE; "true" and NOT_EQUALS give null,
        // while KEY_HAS_VALUE with no value is TRUE.
        assertEquals(Boolean.TRUE, c(Operator.EQUALS, f, "").evaluate(p));
        assertNull(c(Operator.EQUALS, f, "true").evaluate(p));
        assertNull(c(Operator.NOT_EQUALS, f, "").evaluate(p));
        assertEquals(Boolean.TRUE, c(Operator.KEY_HAS_VALUE, f, null).evaluate(p));
        assertNull(c(Operator.EQUALS, new KeyValueMatcher("missing"), "x").evaluate(p));
        assertNull(c(Operator.EQUALS, null, "x").evaluate(p));

        assertEquals(Boolean.TRUE, c(Operator.HAS_VALUE_IN_SET, s, Arrays.asList(null, "HELLO")).evaluate(p));
        assertNull(c(Operator.HAS_VALUE_IN_SET, s, Arrays.asList(null, "z")).evaluate(p));
        assertEquals(Boolean.TRUE, c(Operator.NOT_HAS_VALUE_IN_SET, s, Arrays.asList("z")).evaluate(p));
        // The number 5 is found in {5.0}, which matches the numeric equality above.
        assertEquals(Boolean.TRUE, c(Operator.HAS_VALUE_IN_SET, n, Arrays.asList(5.0)).evaluate(p));

        KeyLookupMatcher g = new KeyLookupMatcher("g");
        // g = {x, y}: any overlap gives TRUE ("y"), none gives FALSE.
        assertEquals(Boolean.TRUE, c(Operator.HAS_ANY_VALUE, g, new HashSet<String>(Arrays.asList("y", "q"))).evaluate(p));
        assertEquals(Boolean.FALSE, c(Operator.HAS_ANY_VALUE, g, Collections.singleton("q")).evaluate(p));

        // The regex picks record keys (rk matches "r.*") and the record's value must equal the
        // condition's ("rv"): a different value gives FALSE, and no matching key gives null.
        assertEquals(Boolean.TRUE, c(Operator.HAS_ANY_MATCHING_HASH, new RegexMatcher("r.*"), Collections.singletonMap("rk", "rv")).evaluate(p));
        assertEquals(Boolean.FALSE, c(Operator.HAS_ANY_MATCHING_HASH, new RegexMatcher("r.*"), Collections.singletonMap("rk", "no")).evaluate(p));
        assertNull(c(Operator.HAS_ANY_MATCHING_HASH, new RegexMatcher("zz"), Collections.singletonMap("rk", "rv")).evaluate(p));

        // t is TRUE ("Hello" ignoring case), x is FALSE and u is null (missing key); they are used
        // to trace the three-valued logic below.
        Condition t = c(Operator.EQUALS, s, "hello");
        Condition x = c(Operator.EQUALS, s, "bye");
        Condition u = c(Operator.EQUALS, new KeyValueMatcher("missing"), "x");
        // AND gives null while a null operand is present and no FALSE, FALSE once x joins, and
        // null for an empty list; OR gives TRUE once any operand is TRUE, but (x, null) gives
        // null.
        assertNull(c(Operator.AND, null, Arrays.asList(t, u)).evaluate(p));
        assertEquals(Boolean.FALSE, c(Operator.AND, null, Arrays.asList(t, u, x)).evaluate(p));
        assertEquals(Boolean.TRUE, c(Operator.OR, null, Arrays.asList(u, t)).evaluate(p));
        assertNull(c(Operator.OR, null, Arrays.asList(x, null)).evaluate(p));
        assertNull(c(Operator.AND, null, NONE).evaluate(p));
        // NOT takes exactly one operand, and two give null; NONE(x) is TRUE, NONE(t) is FALSE and
        // ONLY(t) is TRUE.
        assertEquals(Boolean.TRUE, c(Operator.NOT, null, Arrays.asList(x)).evaluate(p));
        assertNull(c(Operator.NOT, null, Arrays.asList(t, x)).evaluate(p));
        assertEquals(Boolean.TRUE, c(Operator.NONE, null, Arrays.asList(x)).evaluate(p));
        assertEquals(Boolean.FALSE, c(Operator.NONE, null, Arrays.asList(t)).evaluate(p));
        assertEquals(Boolean.TRUE, c(Operator.ONLY, null, Arrays.asList(t)).evaluate(p));

        // Against ATTRS: "a" TRUE; "nul" and "boom" FALSE; the FALSY check on "a"=1 FALSE; a
        // missing name TRUE for DO_NOT_HAVE; a non-String name 5 FALSE; and a null name TRUE for
        // DO_NOT_HAVE.
        assertEquals(Boolean.TRUE, c(Operator.HAS_ATTRIBUTE, null, "a").evaluate(p));
        assertEquals(Boolean.FALSE, c(Operator.HAS_ATTRIBUTE, null, "nul").evaluate(p));
        assertEquals(Boolean.FALSE, c(Operator.HAS_ATTRIBUTE, null, "boom").evaluate(p));
        assertEquals(Boolean.TRUE, c(Operator.HAS_TRUTHY_ATTRIBUTE, null, "nul").evaluate(p));
        assertEquals(Boolean.FALSE, c(Operator.HAS_FALSY_ATTRIBUTE, null, "a").evaluate(p));
        assertEquals(Boolean.TRUE, c(Operator.DO_NOT_HAVE_ATTRIBUTE, null, "zz").evaluate(p));
        assertEquals(Boolean.FALSE, c(Operator.HAS_ATTRIBUTE, null, 5).evaluate(p));
        assertEquals(Boolean.TRUE, c(Operator.DO_NOT_HAVE_ATTRIBUTE, null, null).evaluate(p));
    }

    @Test
    public void targetContextLookups() throws Exception
    {
        Map<String, Object> values = map("k", "val");
        TargetContext p = context();
        TargetContext copy = new TargetContext(SOURCE, values, p.getDefaults(), p.getFlags(), p.getRecords(), p.getGroups(), p.getPlan(), 0);
        // The map is changed after copy was built, yet copy still sees "val", so TargetContext
        // does not keep the caller's map as it stands.
        values.put("k", "changed");
        assertEquals(Boolean.TRUE, c(Operator.EQUALS, new KeyValueMatcher("k"), "val").evaluate(copy));
        // CustomMatcher reads k's value "val" but gives null for flag f, which only the flags map
        // holds.
        assertEquals(Boolean.TRUE, c(Operator.EQUALS, new CustomMatcher("k"), "val").evaluate(p));
        assertNull(c(Operator.EQUALS, new CustomMatcher("f"), "").evaluate(p));
        // k is in both the values ("val") and the defaults ("dev"), and the value is the one
        // compared.
        assertEquals(Boolean.FALSE, c(Operator.EQUALS, new KeyValueMatcher("k"), "dev").evaluate(p));
        assertNull(c(Operator.HAS_ANY_MATCHING_HASH, new RegexMatcher("("), Collections.singletonMap("rk", "rv")).evaluate(p));
        // AttributeMatcher reads from the TargetSource: "a"=1 matches, a throwing read gives null,
        // and a context with no source gives null.
        assertEquals(Boolean.TRUE, c(Operator.EQUALS, new AttributeMatcher("a", null), 1).evaluate(p));
        assertNull(c(Operator.EQUALS, new AttributeMatcher("boom", null), 0).evaluate(p));
        TargetContext noSource = new TargetContext(null, values, values, p.getFlags(), p.getRecords(), p.getGroups(), p.getPlan(), 0);
        assertNull(c(Operator.EQUALS, new AttributeMatcher("a", null), 1).evaluate(noSource));

        // getKeys skips the null child, and here the EQUALS child contributes no key either, so
        // the result is empty.
        assertTrue(c(Operator.AND, null, Arrays.asList(c(Operator.EQUALS, new KeyValueMatcher("k"), "x"), null)).getKeys(p).isEmpty());
        // equals covers the groups: replacing them with an empty map makes the contexts unequal.
        assertFalse(p.equals(p.withGroups(Collections.<String, Set<String>>emptyMap())));
        try
        {
            // Without a value, getKeys throws ConditionException for group g, and
            // IndexOutOfBoundsException for t, which is only a plan entry.
            c(Operator.HAS_ANY_VALUE, new KeyLookupMatcher("g"), null).getKeys(p);
            fail();
        }
        catch (ConditionException expected)
        {
        }
        try
        {
            c(Operator.HAS_ANY_VALUE, new KeyLookupMatcher("t"), null).getKeys(p);
            fail();
        }
        catch (IndexOutOfBoundsException expected)
        {
        }
    }

    /**
     * which picks the parser: 0 ExperimentConfig, 1 ApiConfig, anything else ConfigPair. Throwable
     * is caught so that the AssertionError from fail() also lands in the catch, where it fails the
     * type check with its own text as the message.
     */
    private static void fails(Class<? extends Throwable> type, JSONObject doc, int which)
    {
        try
        {
            if (which == 0) ExperimentConfig.fromJson(doc, null);
            else if (which == 1) ApiConfig.parse(doc, null);
            else ConfigPair.fromJson(doc, null);
            fail();
        }
        catch (Throwable e)
        {
            assertTrue(e.toString(), type.isInstance(e));
        }
    }

    @Test
    public void configDocumentParseErrors() throws Exception
    {
        // An empty document fails with JSONException for all three parsers; one-entry documents
        // holding 3 or 4 give different exception types depending on the parser.
        fails(JSONException.class, new JSONObject(), 0);
        fails(ConditionException.class, new JSONObject("{\"\":3}"), 0);
        fails(JSONException.class, new JSONObject("{\"\":4}"), 0);
        fails(JSONException.class, new JSONObject(), 1);
        fails(ApptimizeException.class, new JSONObject("{\"\":4}"), 1);
        fails(JSONException.class, new JSONObject("{\"\":3}"), 1);
        fails(JSONException.class, new JSONObject(), 2);
        fails(JSONException.class, new JSONObject("{\"\":{}}"), 2);

        ConfigPair pair = ConfigPair.fromJson(new JSONObject("{\"\":{\"\":5}}"), null);
        Variant same = new Variant(5, null, null, 0, 0, 0, null, new Variant.Content(Collections.<ExposureRecord>emptyList()), Collections.<EventBase>emptyList());
        // A definition with the same id (5) gives a pair sharing the existing state object; a
        // definition with id 6 throws IllegalStateException.
        assertSame(pair.state, ConfigPair.createCompatible(same, pair).state);
        try
        {
            ConfigPair.createCompatible(ConfigDefinition.fromJson(new JSONObject("{\"\":6}"), null), pair);
            fail();
        }
        catch (IllegalStateException expected)
        {
        }
    }
}
