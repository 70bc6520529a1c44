package com.norbevia.xqe.util;

import java.util.Arrays;

/**
 * Unsynchronized first-in first-out queue with indexed access, kept in a growing circular array.
 * Index 0 is the head (the next element {@link #take()} returns). The peeking and taking methods
 * return null on an empty queue.
 */
public class Queue<E>
{
    private static final int INITIAL_CAPACITY = 16;

    private Object[] elements = new Object[INITIAL_CAPACITY];
    private int head = 0;
    private int size = 0;

    /**
     * Adds the element at the tail.
     */
    public void put(E element)
    {
        // A full array doubles. Elements are copied in head-to-tail order, so the head lands at
        // index 0. Example: capacity 16 with head 10 copies old slots 10..15 then 0..9 into new
        // slots 0..15, and the next put goes to slot 16.
        if (size == elements.length)
        {
            Object[] grown = new Object[elements.length * 2];
            for (int i = 0; i < size; i++)
            {
                grown[i] = elements[(head + i) % elements.length];
            }
            elements = grown;
            head = 0;
        }
        // The tail slot wraps around the end of the array.
        elements[(head + size) % elements.length] = element;
        ++size;
    }

    /**
     * Removes and returns the head, or null when the queue is empty.
     */
    public E take()
    {
        if (size == 0)
        {
            return null;
        }
        E element = elementAt(0);
        // The slot is cleared so the array no longer holds the taken element.
        elements[head] = null;
        head = (head + 1) % elements.length;
        --size;
        return element;
    }

    /**
     * The head, or null when the queue is empty.
     */
    public E first()
    {
        return size == 0 ? null : elementAt(0);
    }

    /**
     * The tail (the element put last), or null when the queue is empty.
     */
    public E last()
    {
        return size == 0 ? null : elementAt(size - 1);
    }

    /**
     * The element at the index, counted from the head.
     * 
     * @throws IndexOutOfBoundsException unless 0 &lt;= index &lt; size()
     */
    public E get(int index)
    {
        if (index < 0 || index >= size)
        {
            throw new IndexOutOfBoundsException("Index: " + index + ", size: " + size);
        }
        return elementAt(index);
    }

    /**
     * Removes the first element equal to the given one; returns whether one was removed.
     */
    public boolean remove(Object element)
    {
        int index = indexOf(element, false);
        if (index < 0)
        {
            return false;
        }
        // Elements behind the removed one move one place toward the head. The cost grows with the
        // queue's length.
        for (int i = index; i < size - 1; i++)
        {
            elements[(head + i) % elements.length] = elements[(head + i + 1) % elements.length];
        }
        // The vacated tail slot is cleared after the shift.
        elements[(head + size - 1) % elements.length] = null;
        --size;
        return true;
    }

    /**
     * Whether an element equal to the given one is in the queue.
     */
    public boolean contains(Object element)
    {
        return indexOf(element, false) >= 0;
    }

    /**
     * Whether this very object (not merely an equal one) is in the queue.
     */
    public boolean containsObject(Object element)
    {
        return indexOf(element, true) >= 0;
    }

    public int size()
    {
        return size;
    }

    public boolean isEmpty()
    {
        return size == 0;
    }

    public void clear()
    {
        // Drops all references but keeps the current capacity; the array never shrinks.
        Arrays.fill(elements, null);
        head = 0;
        size = 0;
    }

    @SuppressWarnings("unchecked")
    private E elementAt(int index)
    {
        return (E) elements[(head + index) % elements.length];
    }

    private int indexOf(Object element, boolean identity)
    {
        for (int i = 0; i < size; i++)
        {
            Object candidate = elementAt(i);
            // Identity mode compares with ==. Otherwise equals is called on the given element, and
            // a null element matches only null.
            if (identity ? candidate == element : (element == null ? candidate == null : element.equals(candidate)))
            {
                return i;
            }
        }
        return -1;
    }
}
