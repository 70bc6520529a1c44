package com.ibm.cognos.aurora.core.util;

import java.util.HashSet;
import java.util.Set;

/**
 * Hands out names that differ from every name handed out before: a name already taken gets the
 * first free suffix "_2", "_3", ...
 */
public class UniqueNameSet
{
    private final Set<String> mNames = new HashSet<String>();

    /**
     * @return the name, or the name with a suffix when it was taken; the result is taken now.
     */
    public String insert(String name)
    {
        String unique = name;
        // Tries name_2, name_3, ... in turn: after "a" and "a_2" are taken, inserting "a" gives
        // "a_3".
        for (int n = 2; mNames.contains(unique); n++)
        {
            unique = name + "_" + n;
        }
        mNames.add(unique);
        return unique;
    }

    public boolean contains(String name)
    {
        return mNames.contains(name);
    }

    public void clear()
    {
        mNames.clear();
    }
}
