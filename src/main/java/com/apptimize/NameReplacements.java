package com.apptimize;

import java.util.HashMap;

/**
 * The names StringTable.resolve replaces, each with its replacement.
 */
final class NameReplacements extends HashMap<String, String>
{
    private static final String[][] pairs = { { "", "" } };

    NameReplacements()
    {
        for (String[] pair : pairs)
        {
            put(pair[0], pair[1]);
        }
    }
}
