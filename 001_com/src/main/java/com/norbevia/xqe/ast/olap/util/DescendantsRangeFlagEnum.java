/*
 * Converts descendants-range flags between int codes and their upper-case names: getIntFlag maps a
 * name to a code, and getStringFlag maps a code back to the same name. The codes are plain ints,
 * not a Java enum, with the nine named ranges numbered 0 to 8 and -1 for an unknown flag.
 */
package com.norbevia.xqe.ast.olap.util;

public final class DescendantsRangeFlagEnum
{
    /**
     * getIntFlag returns -1 only for null, and getStringFlag(-1) returns null, so
     * getIntFlag(getStringFlag(UNKNOW)) gives UNKNOW back.
     */
    public static final int UNKNOW = -1;
    public static final int SELF = 0;
    public static final int BEFORE = 1;
    public static final int AFTER = 2;
    public static final int BEFORE_AND_AFTER = 3;
    public static final int SELF_AND_AFTER = 4;
    public static final int SELF_AND_BEFORE = 5;
    public static final int SELF_BEFORE_AFTER = 6;
    public static final int LEAVES = 7;
    public static final int LEAVES_ONLY = 8;

    public static int getIntFlag(String strFlag)
    {
        if (strFlag == null)
            return UNKNOW;
        // Names are compared case-sensitively with String.equals, so "self" is not recognised and,
        // like any other unmatched text, ends as SELF (0) rather than UNKNOW.
        if (strFlag.equals("SELF"))
        {
            return SELF;
        }
        else if (strFlag.equals("BEFORE"))
        {
            return BEFORE;
        }
        else if (strFlag.equals("AFTER"))
        {
            return AFTER;
        }
        else if (strFlag.equals("BEFORE_AND_AFTER"))
        {
            return BEFORE_AND_AFTER;
        }
        else if (strFlag.equals("SELF_AND_AFTER"))
        {
            return SELF_AND_AFTER;
        }
        else if (strFlag.equals("SELF_AND_BEFORE"))
        {
            return SELF_AND_BEFORE;
        }
        else if (strFlag.equals("SELF_BEFORE_AFTER"))
        {
            return SELF_BEFORE_AFTER;
        }
        else if (strFlag.equals("LEAVES"))
        {
            return LEAVES;
        }
        else if (strFlag.equals("LEAVES_ONLY"))
        {
            return LEAVES_ONLY;
        }
        else
            // unrecognised flags fall back to SELF
            return SELF;
    }

    public static String getStringFlag(int intFlag)
    {
        switch (intFlag)
        {
        case SELF:
            return "SELF";
        case BEFORE:
            return "BEFORE";
        case AFTER:
            return "AFTER";
        case BEFORE_AND_AFTER:
            return "BEFORE_AND_AFTER";
        case SELF_AND_AFTER:
            return "SELF_AND_AFTER";
        case SELF_AND_BEFORE:
            return "SELF_AND_BEFORE";
        case SELF_BEFORE_AFTER:
            return "SELF_BEFORE_AFTER";
        case LEAVES:
            return "LEAVES";
        case LEAVES_ONLY:
            return "LEAVES_ONLY";

        }
        // This line is reached for UNKNOW and for any int outside 0 to 8, for example 9 or -2, so
        // callers get null rather than an exception.
        return null;
    }
}
