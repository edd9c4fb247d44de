/*
 * Finds the package's compiled class directory from the location of one known class file, then
 * loads each class file in that directory and records every failure together with its throwable.
 * The test fails with that list if any class fails, and it also fails if 100 or fewer classes
 * load.
 */
package com.apptimize;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Every class of src/main loads: no string table's decoder fails on its empty entries. */
@RunWith(RobolectricTestRunner.class)
public class ClassLoadingTest
{
    @Test
    public void everyClassLoadsWithTheEmptyStringTables() throws Exception
    {
        File dir = new File(ClassLoader.getSystemResource("com/apptimize/Apptimize.class").toURI()).getParentFile();
        List<String> failed = new ArrayList<String>();
        int loaded = 0;
        for (String name : dir.list())
        {
            if (!name.endsWith(".class"))
            {
                continue;
            }
            String className = "com.apptimize." + name.substring(0, name.length() - ".class".length());
            try
            {
                // true runs static initializers, so a failure in one shows up here and not later.
                Class.forName(className, true, getClass().getClassLoader());
                loaded++;
            }
            catch (Throwable t)
            {
                failed.add(className + ": " + t);
            }
        }
        assertTrue(failed.toString(), failed.isEmpty());
        assertTrue(loaded > 100);
    }
}
