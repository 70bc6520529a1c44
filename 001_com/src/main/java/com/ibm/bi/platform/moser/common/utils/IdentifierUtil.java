package com.ibm.bi.platform.moser.common.utils;

import java.util.Map;

/**
 * Rules for module identifiers. A valid identifier starts with a letter or an underscore, followed
 * by zero or more letters, digits or underscores; any Unicode letter or digit counts, not only
 * ASCII.
 */
public final class IdentifierUtil
{
    private static final int UNDERSCORE = '_';

    private IdentifierUtil()
    {
    }

    public static boolean isIdValid(String identifier)
    {
        if (identifier == null || identifier.isEmpty())
        {
            return false;
        }
        // Code points, not chars, so a letter outside the BMP counts as one character.
        int first = identifier.codePointAt(0);
        if (!(Character.isLetter(first) || first == UNDERSCORE))
        {
            return false;
        }
        for (int i = Character.charCount(first); i < identifier.length();)
        {
            int c = identifier.codePointAt(i);
            if (!(Character.isLetterOrDigit(c) || c == UNDERSCORE))
            {
                return false;
            }
            i += Character.charCount(c);
        }
        return true;
    }

    /**
     * Turns the name into a valid identifier (each character not allowed becomes an underscore,
     * and an underscore is put in front when the name doesn't start with a letter or underscore),
     * then makes it unique against the keys of the map by appending 1, 2, ... The map is only
     * read: callers add the result themselves. Its own key comparison applies (callers pass a
     * case-insensitive map).
     */
    @SuppressWarnings("rawtypes")
    public static String makeUniqueAndValidIdentifier(String name, Map existing)
    {
        String id = makeValidIdentifier(name);
        if (!existing.containsKey(id))
        {
            return id;
        }
        // The suffix goes after the whole id: if "Sales" is taken this gives "Sales1", then
        // "Sales2". There is no upper bound; the loop runs until a name is free.
        for (int n = 1;; ++n)
        {
            String candidate = id + n;
            if (!existing.containsKey(candidate))
            {
                return candidate;
            }
        }
    }

    private static String makeValidIdentifier(String name)
    {
        if (name == null || name.isEmpty())
        {
            // A null or empty name becomes "_" (then "_1", ... if that is taken).
            return "_";
        }
        StringBuilder buf = new StringBuilder(name.length() + 1);
        int first = name.codePointAt(0);
        // The first character is still kept or replaced by the loop below, so "1st" gives "_1st"
        // and "-x" gives "__x".
        if (!(Character.isLetter(first) || first == UNDERSCORE))
        {
            buf.append('_');
        }
        for (int i = 0; i < name.length();)
        {
            int c = name.codePointAt(i);
            if (Character.isLetterOrDigit(c) || c == UNDERSCORE)
            {
                buf.appendCodePoint(c);
            }
            else
            {
                buf.append('_');
            }
            i += Character.charCount(c);
        }
        return buf.toString();
    }
}
