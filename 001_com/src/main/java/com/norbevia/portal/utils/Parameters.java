/*
 * Holds request parameters as an ordered list of name/value pairs in which a name may repeat.
 * Lookups scan the list front to back, and iteration hands out a read-only view of it.
 */
package com.norbevia.portal.utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * Named request parameters, in the order given; a name may repeat.
 */
public class Parameters implements Iterable<Parameters.NameValuePair>
{
    /**
     * One parameter.
     */
    public static class NameValuePair
    {
        private final String name;
        private final String value;

        public NameValuePair(String name, String value)
        {
            this.name = name;
            this.value = value;
        }

        public String getName()
        {
            return name;
        }

        public String getValue()
        {
            return value;
        }
    }

    private final List<NameValuePair> pairs = new ArrayList<NameValuePair>();

    public void add(String name, String value)
    {
        pairs.add(new NameValuePair(name, value));
    }

    /**
     * The value of the first parameter of that name, or null.
     */
    public String getValue(String name)
    {
        // The first match wins: after add("a", "1") and add("a", "2"), getValue("a") returns "1",
        // and the later value is reachable only by iterating.
        for (NameValuePair pair : pairs)
        {
            if (pair.getName().equals(name))
            {
                return pair.getValue();
            }
        }
        return null;
    }

    public Iterator<NameValuePair> iterator()
    {
        // The unmodifiable view makes remove() on the iterator throw, so callers can walk the
        // pairs but cannot change the list through it.
        return Collections.unmodifiableList(pairs).iterator();
    }
}
