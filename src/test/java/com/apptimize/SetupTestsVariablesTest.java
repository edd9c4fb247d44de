/*
 * Drives the SDK through the static Apptimize facade: setup with options and properties,
 * code-block tests whose variant methods are picked by name, and ApptimizeVar reads. Each test
 * clears the process-wide setup through ProcessSyncTest before calling Apptimize.setup. Where a
 * server answer is needed, enroll uses reflection to swap the running ConfigManager's snapshot for
 * one holding a single event under a single name. The finally blocks set that snapshot back to
 * null. Error reports are counted from Robolectric's ShadowLog under the ErrorSink tag.
 */
package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/** The facade jobs setup, code-block test and variable read, started through Apptimize.setup. */
@RunWith(RobolectricTestRunner.class)
public class SetupTestsVariablesTest
{
    /**
     * Appends the name of each method that runs to ran, in call order, so a test can tell whether
     * baseline, a named variant or the baseline fallback was chosen.
     */
    static class Block extends ApptimizeTest
    {
        final List<String> ran = new ArrayList<String>();

        @Override
        public void baseline()
        {
            ran.add("baseline");
        }

        public void variantA()
        {
            ran.add("variantA");
        }

        /**
         * Its only difference from variantA is the throws clause, and asking runTest for it runs
         * baseline instead.
         */
        public void checked() throws Exception
        {
            ran.add("checked");
        }

        /**
         * Records itself before throwing, so ran shows the method was entered; codeBlockRules
         * checks the message "variant" both where runNamedTest returns it and where runTest
         * rethrows it.
         */
        public void fails()
        {
            ran.add("fails");
            throw new IllegalStateException("variant");
        }
    }

    /** The facade's setup runs once a process and all test classes share one class loader: forget the last one. */
    private static void forgetSetup() throws Exception
    {
        ProcessSyncTest.declareApp(RuntimeEnvironment.getApplication());
        ProcessSyncTest.forgetSetup();
    }

    /**
     * The non-null install id is checked as proof that setup completed; the core is returned so
     * tests can call its package-level methods and pass it to enroll.
     */
    private static ApptimizeCore start() throws Exception
    {
        forgetSetup();
        Apptimize.setup(RuntimeEnvironment.getApplication(), "key");
        assertNotNull(Apptimize.getInstallId());
        return Apptimize.getCore();
    }

    /** Puts one event into the running SDK's evaluated config (the server's config can't be read with the hidden keys). */
    private static void enroll(ApptimizeCore core, String name, ExperimentEvent event) throws Exception
    {
        // The path is core, then its ExperimentStore's configManager, then that manager's
        // snapshot; both fields are private, hence setAccessible.
        Field manager = ExperimentManager.class.getDeclaredField("configManager");
        manager.setAccessible(true);
        Field snapshot = ConfigManager.class.getDeclaredField("snapshot");
        snapshot.setAccessible(true);
        // A null event stores a null snapshot, which is how the finally blocks undo an enrollment;
        // otherwise only the first map has an entry (name to event) and every other collection is
        // empty.
        snapshot.set(manager.get(core.getExperimentStore()), event == null ? null : new ConfigSnapshot(null,
                Collections.singletonMap(name, event), new HashMap<String, ExperimentEvent>(), new HashMap<String, Long>(),
                new HashSet<Long>(), new HashSet<String>(), new ArrayList<ExposureRecord>()));
    }

    /**
     * Matches a log message exactly against the enum constant's name; the count grows within one
     * test, so variableRules expects 2 after two mismatches and still 2 after a later match.
     */
    private static int reported(ErrorCode code)
    {
        int count = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(ErrorSink.class.getSimpleName()))
        {
            count += code.name().equals(item.msg) ? 1 : 0;
        }
        return count;
    }

    @Test
    public void setupRejectsBadPropertiesThenStartsTheSdk() throws Exception
    {
        forgetSetup();
        Properties unknownKey = new Properties();
        unknownKey.setProperty("unknown", "1");
        Properties badInterval = new Properties();
        badInterval.setProperty("", "soon");
        // Each of the two Properties objects must make setup throw InvalidConfigException.
        for (Properties bad : new Properties[] { unknownKey, badInterval })
        {
            try
            {
                Apptimize.setup(RuntimeEnvironment.getApplication(), "key", new ApptimizeOptions(), bad);
                fail();
            }
            catch (InvalidConfigException expected)
            {
            }
        }
        // A rejected setup starts nothing: there is neither an install id nor a core, so the next
        // setup below is a first one.
        assertNull(Apptimize.getInstallId());
        assertNull(Apptimize.getCore());

        Apptimize.setup(RuntimeEnvironment.getApplication(), "key", new ApptimizeOptions(), new Properties());
        String installId = Apptimize.getInstallId();
        ApptimizeCore core = Apptimize.getCore();
        assertNotNull(installId);
        assertNotNull(core);
        assertEquals("key", core.getAppKey());

        // Once setup has succeeded, a second call with another key is ignored: same install id,
        // same core object, app key still "key".
        Apptimize.setup(RuntimeEnvironment.getApplication(), "other");
        assertEquals(installId, Apptimize.getInstallId());
        assertSame(core, Apptimize.getCore());
    }

    @Test
    public void codeBlockRunsBaselineNamedVariantOrBaselineForCheckedVariant() throws Exception
    {
        // No event is enrolled, so the outcome comes from the arguments alone: no name gives
        // baseline, "variantA" gives variantA, "checked" falls back to baseline.
        start();
        Block block = new Block();
        Apptimize.runTest("test", block);
        Apptimize.runTest("test", block, "variantA");
        Apptimize.runTest("test", block, "checked");
        assertEquals(Arrays.asList("baseline", "variantA", "baseline"), block.ran);
    }

    @Test
    public void codeBlockRules() throws Exception
    {
        ApptimizeCore core = start();
        Block block = new Block();
        // Unlike Apptimize.runTest, runNamedTest returns the variant's RuntimeException instead of
        // throwing it.
        RuntimeException thrown = core.runNamedTest(block, "test", "fails");
        assertEquals("variant", thrown.getMessage());
        // An unknown variant name runs block's baseline, the second entry checked below, and
        // returns null because nothing was thrown.
        assertNull(core.runNamedTest(block, "test", "missing"));
        // With its second and fourth arguments null this still runs block's baseline (the third
        // entry below) and returns null.
        assertNull(ApptimizeCore.invokeTestMethod(block, null, "test", null));
        // An exception thrown by the baseline fallback is returned in the same way; this anonymous
        // test is not block, so it adds nothing to ran.
        RuntimeException fromBaseline = core.runNamedTest(new ApptimizeTest()
        {
            @Override
            public void baseline()
            {
                throw new IllegalArgumentException("baseline");
            }
        }, "test", "missing");
        assertEquals("baseline", fromBaseline.getMessage());
        assertEquals(Arrays.asList("fails", "baseline", "baseline"), block.ran);

        block.ran.clear();
        try
        {
            // With an end event naming variantA, runTest without a variant name runs variantA.
            enroll(core, "test", new ExperimentEndEvent("test", "variantA", false, null, null));
            Apptimize.runTest("test", block);
            enroll(core, "test", new ExperimentEndEvent("test", "fails", false, null, null));
            try
            {
                // runTest rethrows the variant's exception to the caller, where runNamedTest above
                // returned it.
                Apptimize.runTest("test", block);
                fail();
            }
            catch (IllegalStateException expected)
            {
                assertEquals("variant", expected.getMessage());
            }
            // A plain ExperimentEvent names no variant, so baseline runs.
            enroll(core, "test", new ExperimentEvent("test", "String", "x", false));
            Apptimize.runTest("test", block);
        }
        finally
        {
            enroll(core, null, null);
        }
        assertEquals(Arrays.asList("variantA", "fails", "baseline"), block.ran);
    }

    @Test
    public void variableGivesItsDefaultAndReportsATypeMismatch() throws Exception
    {
        ApptimizeCore core = start();
        ApptimizeVar<String> var = ApptimizeVar.create("color", String.class, "red");
        assertEquals("red", var.value());
        assertEquals(0, reported(ErrorCode.INVALID_VARIABLE));
        try
        {
            // The event's type is Integer while the variable is a String, so the default stays in
            // place and one INVALID_VARIABLE report is logged.
            enroll(core, "color", new ExperimentEvent("color", "Integer", 5, false));
            assertEquals("red", var.value());
            assertEquals(1, reported(ErrorCode.INVALID_VARIABLE));
        }
        finally
        {
            enroll(core, null, null);
        }
    }

    @Test
    public void variableRules() throws Exception
    {
        ApptimizeCore core = start();
        ApptimizeVar<String> var = ApptimizeVar.create("color", String.class, "red");
        ApptimizeVar<String> checked = new ApptimizeVar<String>("label", String.class, "none", "expected");
        try
        {
            enroll(core, "color", new ExperimentEvent("color", "String", "blue", false));
            assertEquals("blue", var.value());
            // The same event with its last argument true gives the default, and no error is
            // reported.
            enroll(core, "color", new ExperimentEvent("color", "String", "blue", true));
            assertEquals("red", var.value());
            assertEquals(0, reported(ErrorCode.INVALID_VARIABLE));

            // checked was built with the extra argument "expected"; an event with no variant gives
            // its default and logs a report.
            enroll(core, "label", new ExperimentEvent("label", "String", "x", false));
            assertEquals("none", checked.value());
            // A variant other than "expected" is rejected too, bringing the count to 2.
            enroll(core, "label", new ExperimentVariantEvent("label", "String", "x", false, "other"));
            assertEquals("none", checked.value());
            assertEquals(2, reported(ErrorCode.INVALID_VARIABLE));
            // Only the variant "expected" lets the value through, and no further report is logged.
            enroll(core, "label", new ExperimentVariantEvent("label", "String", "x", false, "expected"));
            assertEquals("x", checked.value());
            assertEquals(2, reported(ErrorCode.INVALID_VARIABLE));
        }
        finally
        {
            enroll(core, null, null);
        }
        // After shutDown a variable falls back to its default and the install id is gone; start
        // then checks that setup succeeds again.
        Apptimize.shutDown();
        assertEquals("red", var.value());
        assertNull(Apptimize.getInstallId());
        start();
    }
}
