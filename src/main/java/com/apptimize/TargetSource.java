package com.apptimize;

import java.util.Map;

/**
 * The app's own attributes, asked for by name when a condition is judged.
 */
public interface TargetSource
{
    boolean hasAttribute(String name);

    Object getAttribute(String name);

    Map<String, Object> values();
}
