/*
 * Condition operators, with a name lookup that ignores case.
 */
package com.apptimize;

/**
 * The comparison a condition makes. Written to and read from JSON by its name.
 */
public enum Operator
{
    EQUALS,
    NOT_EQUALS,
    MATCH_REGEX,
    NOT_MATCH_REGEX,
    GREATER_THAN,
    GREATER_THAN_OR_EQUALS,
    LESS_THAN,
    LESS_THAN_OR_EQUALS,
    KEY_HAS_VALUE,
    HAS_ANY_MATCHING_HASH,
    HAS_VALUE_IN_SET,
    NOT_HAS_VALUE_IN_SET,
    HAS_ANY_VALUE,
    AND,
    OR,
    NOT,
    ONLY,
    NONE,
    DO_NOT_HAVE_ATTRIBUTE,
    HAS_ATTRIBUTE,
    HAS_TRUTHY_ATTRIBUTE,
    HAS_FALSY_ATTRIBUTE,
    TRACK_HAS_ATTRIBUTE,
    TRACK_DOES_NOT_HAVE_ATTRIBUTE,
    UNKNOWN;

    /**
     * Matching ignores case, so "greater_than" gives GREATER_THAN. Null, unknown names and the
     * text "unknown" all give UNKNOWN, because the loop skips UNKNOWN itself.
     */
    public static Operator fromString(String name)
    {
        for (Operator operator : values())
        {
            if (operator != UNKNOWN && operator.name().equalsIgnoreCase(name))
            {
                return operator;
            }
        }
        return UNKNOWN;
    }
}
