/*
 * Extends an ordered map with one optional padding member that sits after the regular entries.
 * Iteration, indexed get, size, toArray and toString all include it, and get by key finds it by
 * its name. The padding can be set only once. The inherited backing array may be null, and every
 * method here handles that case.
 */
package com.norbevia.xqe.runtree.olap.mdx.rolapprovider.util;

import com.norbevia.xqe.metadata.IMember;
import com.norbevia.xqe.util.LightweightOrderedMap;

import java.lang.reflect.Array;
import java.util.Arrays;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Ordered Map with support for an optional security padding member that follows the
 * regular entries.  This class prevents changes of the security pad value if one is set.
 *
 */
public class SecurityPaddingOrderedMap<V> extends LightweightOrderedMap<V> {

    /**
     * Null means there is no padding. The iterator and toArray read this field once at the start,
     * so one pass sees a single consistent value.
     */
    protected volatile IMember mSecurityPaddingMember = null;



    public String toString()
    {
        if (mSecurityPaddingMember == null) {
            return super.toString();
        }
        StringBuilder str = new StringBuilder(super.toString());
        str.append(" Security padding: ").append(mSecurityPaddingMember.getUniqueName());
        return str.toString();
    }


    /**
     * Returns the array entries in order, then the padding last. It works on the array and padding
     * that were captured when it was created.
     */
    private class ArrayIteratorWithPadding implements Iterator<V> {

        private int index = 0;
        private V[] arrayRef = null;
        private IMember padding = null;

        ArrayIteratorWithPadding(V[] arr, IMember securityPaddingMember)
        {
            arrayRef = arr;
            padding = securityPaddingMember;
        }

        @Override
        public boolean hasNext()
        {
            // With three entries and padding, indices 0 to 3 are valid, so the test is index < 4.
            if (padding != null) {
                if (arrayRef == null) {
                    return index == 0;
                } else {
                    return index < arrayRef.length + 1;
                }
            } else {
                if (arrayRef == null) {
                    return false;
                } else {
                    return index < arrayRef.length;
                }
            }
        }

        @Override
        public V next()
        {
            if (!hasNext()) {
                throw new NoSuchElementException();
            }
            if (padding != null) {
                if (arrayRef == null) {
                    ++index;
                    return (V) padding;
                } else {
                    // An index equal to the array length is the slot just past the entries, which
                    // holds the padding.
                    if (index == arrayRef.length) {
                        ++index;
                        return (V) padding;
                    } else {
                        return arrayRef[index++];
                    }
                }
            } else {
                return arrayRef[index++];
            }
        }

        @Override
        public void remove()
        {
            throw new UnsupportedOperationException();
        }
    }

    @Override
    public Iterator<V> iterator()
    {
        return new ArrayIteratorWithPadding(array, mSecurityPaddingMember);
    }


    @Override
    public V get(String key)
    {
        // The name match is checked before the superclass lookup, so the padding wins over a
        // regular entry with the same name.
        if ((mSecurityPaddingMember != null) && mSecurityPaddingMember.getName().equals(key)) {
            return (V) mSecurityPaddingMember;
        }
        return super.get(key);
    }

    @Override
    public V get(int index)
    {
        if (array == null) {
            // With no array, only index 0 exists, and only when padding is set.
            if (mSecurityPaddingMember != null && index == 0) {
                return (V) mSecurityPaddingMember;
            } else {
                throw new java.lang.ArrayIndexOutOfBoundsException();
            }
        }
        // With two entries and padding, index 2 returns the padding. Other out-of-range indices
        // throw from the array access.
        if (mSecurityPaddingMember != null && index == array.length) {
            return (V) mSecurityPaddingMember;
        } else {
            return array[index];
        }
    }

    @Override
    public int size()
    {
        int size = 0; //Empty sets
        if (array != null) {
            size += array.length;
        }
        if (mSecurityPaddingMember != null) {
            ++size;
        }
        return size;
    }

    public Object[] toArray(Object[] o)
    {
        IMember padding = mSecurityPaddingMember;
        int requiredArrayLength = 0;
        if (array != null) {
            // With no padding and matching component types, the backing array itself is returned
            // uncopied, whatever o's length.
            if (padding == null && array.getClass().getComponentType() == o.getClass().getComponentType()) {
                return array;
            } else {
                requiredArrayLength = array.length; //size should be the same
            }
        }
        if (padding != null) {
            ++requiredArrayLength; //must be size+1 in this case
        }

        Object[] destArray;
        // The caller's array is reused when it is long enough. Otherwise a new one is made with
        // o's component type.
        if (o.length >= requiredArrayLength) {
            destArray = o;
        } else {
            destArray = (Object[]) java.lang.reflect.Array.newInstance(o.getClass().getComponentType(), requiredArrayLength);
        }
        // Clearing first leaves the slots past the copied entries null when o is longer than
        // needed.
        Arrays.fill(destArray, null); //Clear old members
        if (array != null) {
            System.arraycopy(array, 0, destArray, 0, array.length);
        }
        if (padding != null) {
            // With two entries, requiredArrayLength is 3, so the padding lands in destArray[2].
            destArray[requiredArrayLength - 1] = padding;
        }
        return destArray;
    }

    /**
     * Set the security padding member if it has not already been set.  This can only be done once.
     * @param securityPaddingMember The security padding member to set if one hasn't already been set.
     */
    public void setSecurityPaddingMember(IMember securityPaddingMember) {
        // Passing null leaves the field null, so a later call can still set the padding.
        if (mSecurityPaddingMember != null) {
            throw new UnsupportedOperationException(
                "Once the padding member has been set we do not allow changing it");
        }
        mSecurityPaddingMember = securityPaddingMember;
    }
}
