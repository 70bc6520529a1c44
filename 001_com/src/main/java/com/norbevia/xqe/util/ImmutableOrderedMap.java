/*
 * Subclass of OrderedMap whose overridden mutators throw UnsupportedOperationException. Those
 * mutators are fixate, both removes, retainAll, add, set, clear and both puts.
 */
package com.norbevia.xqe.util;

import com.norbevia.xqe.metadata.IMember;
import com.norbevia.xqe.util.apache.Named;

import java.util.Collection;

public class ImmutableOrderedMap<V> extends OrderedMap<V> {
    /**
     * Shared empty instance created with the no-argument constructor; adds and puts through the
     * overridden methods throw instead of filling it.
     */
    public static final ImmutableOrderedMap<IMember> EMPTY_ORDERED_MEMBER_MAP = new ImmutableOrderedMap<>();

    @Override
    public void fixate() {
        // Fixating is refused as well, so callers cannot treat this map like one that is first
        // filled and then fixed.
        throw new UnsupportedOperationException();
    }

    @Override
    public V remove(int index) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean remove(V pMember) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean retainAll(Collection<V> toBeKept) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void add(int index, V pMember) {
        throw new UnsupportedOperationException();
    }

    @Override
    public V set(int index, V pMember) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean add(V pMember) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void clear() {
        throw new UnsupportedOperationException();
    }

    @Override
    public void put(Named pMember) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void put(String sKey, V oObject) {
        throw new UnsupportedOperationException();
    }
}
