package com.apptimize;

import java.util.Collections;
import java.util.HashSet;

/**
 * The keys of the messages whose values hold images.
 */
class SupportedSchemeSet extends HashSet<String>
{
    private static final String[] KEYS = {""};

    SupportedSchemeSet()
    {
        Collections.addAll(this, KEYS);
    }
}
