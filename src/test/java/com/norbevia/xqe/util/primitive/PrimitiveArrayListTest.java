package com.norbevia.xqe.util.primitive;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/**
 * Each long test mirrors the int test of the same case, using the varargs constructor in place of
 * an int[].
 */
class PrimitiveArrayListTest
{
    /** A copy of an empty list is an empty list. */
    @Test
    void intCopyOfEmptyListIsEmpty()
    {
        assertEquals(0, new IntArrayList(new IntArrayList()).size());
    }

    /** addAll on a sub-list view appends at the view's end. */
    @Test
    void intSubListAddAllAppendsAtViewEnd()
    {
        IntArrayList list = new IntArrayList(new int[] {1, 2, 3});
        // The view spans indices 0 and 1, so 9 goes in at index 2, ahead of 3.
        list.subList(0, 2).addAll(new IntArrayList(new int[] {9}));
        assertArrayEquals(new int[] {1, 2, 9, 3}, list.toArray());
    }

    /** An empty view at the end of the list takes an add. */
    @Test
    void intEmptySubListAtEndTakesAdd()
    {
        IntArrayList list = new IntArrayList(new int[] {1, 2});
        // subList(2, 2) is empty and starts at size(), so the add is an append.
        list.subList(2, 2).add(7);
        assertArrayEquals(new int[] {1, 2, 7}, list.toArray());
    }

    @Test
    void longCopyOfEmptyListIsEmpty()
    {
        // As in the int case, a copy of an empty list has size 0.
        assertEquals(0, new LongArrayList(new LongArrayList()).size());
    }

    @Test
    void longSubListAddAllAppendsAtViewEnd()
    {
        LongArrayList list = new LongArrayList(1L, 2L, 3L);
        // This is the same view as in the int case, so 9 lands at index 2, before 3.
        list.subList(0, 2).addAll(new LongArrayList(9L));
        assertArrayEquals(new long[] {1L, 2L, 9L, 3L}, list.toArray());
    }

    @Test
    void longEmptySubListAtEndTakesAdd()
    {
        LongArrayList list = new LongArrayList(1L, 2L);
        list.subList(2, 2).add(7L);
        assertArrayEquals(new long[] {1L, 2L, 7L}, list.toArray());
    }
}
