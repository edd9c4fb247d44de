/*
 * Checks how ApptimizeCore reads the refresh and upload intervals from setup properties. A missing
 * value gives null, a number below 3000 is raised to 3000, and a non-numeric or empty value throws
 * InvalidConfigException with an empty message.
 */
package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.util.Properties;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The setup properties' checks and readers; every hidden key is "", so "" is the one key they know. */
@RunWith(RobolectricTestRunner.class)
public class PropertyRulesTest
{
    private static Properties props(String value)
    {
        Properties properties = new Properties();
        // A null value leaves the properties empty, which gives the missing-setting case.
        if (value != null)
        {
            properties.setProperty("", value);
        }
        return properties;
    }

    private static void assertInvalid(Runnable check, String message)
    {
        try
        {
            check.run();
            // fail() throws an AssertionError, which this catch does not take. The test therefore
            // fails when no InvalidConfigException comes.
            fail();
        }
        catch (InvalidConfigException expected)
        {
            assertEquals(message, expected.getMessage());
        }
    }

    @Test
    public void refreshAndUploadIntervalsNeedARegionAndHaveA3000msFloor()
    {
        assertNull(ApptimizeCore.getRefreshInterval(props(null)));
        assertNull(ApptimizeCore.getUploadInterval(props(null)));
        // Worked values: 2999 and -1 both become 3000, while 3001 and 60000 pass through
        // unchanged.
        assertEquals(Long.valueOf(3000L), ApptimizeCore.getRefreshInterval(props("2999")));
        assertEquals(Long.valueOf(3000L), ApptimizeCore.getUploadInterval(props("-1")));
        assertEquals(Long.valueOf(3001L), ApptimizeCore.getRefreshInterval(props("3001")));
        assertEquals(Long.valueOf(60000L), ApptimizeCore.getUploadInterval(props("60000")));
        assertInvalid(new Runnable()
        {
            public void run()
            {
                ApptimizeCore.getRefreshInterval(props("5s"));
            }
        }, "");
        assertInvalid(new Runnable()
        {
            public void run()
            {
                ApptimizeCore.getUploadInterval(props(""));
            }
        }, "");
    }
}
