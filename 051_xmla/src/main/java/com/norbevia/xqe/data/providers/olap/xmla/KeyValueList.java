package com.norbevia.xqe.data.providers.olap.xmla;

import java.util.ArrayList;
import java.util.Collection;

/**
 * The KeyValueList class is a list of key-value pairs that maintain the order
 *  in which they were originally inserted (ArrayList-based).
 */
public final class KeyValueList
    extends ArrayList<KeyValuePair<String, String>>
    implements Cloneable {

    /**
     * Changing this breaks deserialization of lists serialized earlier.
     */
    private static final long serialVersionUID = -3774250812698268032L;

    /**
     * Constructs an empty list that maintains the order in which elements are inserted.
     */
    public KeyValueList() {
    }

    /**
     * Constructs a list containing the elements of another collection, in the order they
     * were returned by the other collection's iterator.
     * @param collection Another collection.
     */
    public KeyValueList(final Collection<KeyValuePair<String, String>> collection) {
        super(collection);
    }


    /**
     * Appends the specified element to the end of this list.
     * @param key Key.
     * @param value Value.
     */
    public void add(String key, String value) {
        // Duplicate keys are allowed; the new pair is appended and earlier pairs are kept.
        this.add(new KeyValuePair<>(key, value));
    }

    /**
     * Creates a shallow copy of a KeyValueList.
     * @return a shallow copy.
     */
    public Object copy() {
        // The pairs themselves are shared with the new list, not copied.
        return new KeyValueList(this);
    }
}
