/*
 * Yields no items: each iterator comes from the shared empty list, so hasNext is false at once.
 */
package com.ibm.cognos.aurora.core.util.collection;

import java.util.Collections;
import java.util.Iterator;

/**
 * An iterable with no items.
 */
public class EmptyIterable<T> implements Iterable<T>
{
    public Iterator<T> iterator()
    {
        return Collections.<T>emptyList().iterator();
    }
}
