package com.norbevia.xqe.util;

import java.util.ConcurrentModificationException;
import java.util.EmptyStackException;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Unsynchronized stack kept as a singly linked list. The iterator walks from the top of the stack
 * (the last element pushed) down to the bottom, so callers searching nested scopes meet the
 * innermost one first.
 */
public class LinkedStack<T> implements Iterable<T>
{
    private static final class Entry<T>
    {
        final T value;
        final Entry<T> next;

        Entry(T value, Entry<T> next)
        {
            this.value = value;
            this.next = next;
        }
    }

    private Entry<T> top = null;
    /**
     * Kept beside the list so that size() does not have to walk the entries.
     */
    private int size = 0;
    private int modCount = 0;

    public LinkedStack()
    {
    }

    /**
     * Pushes an element (null allowed) onto the top of the stack and returns it.
     */
    public T push(T value)
    {
        // The new entry links to the old top. Entries are never changed afterwards, so a popped
        // entry's chain stays intact.
        top = new Entry<T>(value, top);
        ++size;
        // Every push and pop bumps the count, so open iterators can see the change.
        ++modCount;
        return value;
    }

    /**
     * Removes and returns the top element.
     * 
     * @throws EmptyStackException if the stack is empty
     */
    public T pop()
    {
        if (top == null)
        {
            throw new EmptyStackException();
        }
        T value = top.value;
        top = top.next;
        --size;
        ++modCount;
        return value;
    }

    /**
     * Returns the top element without removing it.
     * 
     * @throws EmptyStackException if the stack is empty
     */
    public T peek()
    {
        if (top == null)
        {
            throw new EmptyStackException();
        }
        return top.value;
    }

    public boolean isEmpty()
    {
        return top == null;
    }

    /**
     * Synonym of {@link #isEmpty()}, as in java.util.Stack.
     */
    public boolean empty()
    {
        return isEmpty();
    }

    public int size()
    {
        return size;
    }

    /**
     * Iterates from the top of the stack to its bottom. The stack must not be pushed or popped
     * while iterating.
     */
    public Iterator<T> iterator()
    {
        return new Iterator<T>()
        {
            private Entry<T> current = top;
            private final int expectedModCount = modCount;

            public boolean hasNext()
            {
                return current != null;
            }

            public T next()
            {
                // The check runs only in next(). hasNext() after a push or pop still answers from
                // the old chain.
                if (expectedModCount != modCount)
                {
                    throw new ConcurrentModificationException();
                }
                if (current == null)
                {
                    throw new NoSuchElementException();
                }
                T value = current.value;
                current = current.next;
                return value;
            }

            public void remove()
            {
                // Elements can only leave the stack through pop.
                throw new UnsupportedOperationException();
            }
        };
    }
}
