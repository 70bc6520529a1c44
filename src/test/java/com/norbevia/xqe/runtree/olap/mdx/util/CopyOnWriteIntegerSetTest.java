/*
 * Checks that clean(3) on the set 2, 5, 9, which does not hold 3, drops the element 2 below it and
 * keeps 5 and 9.
 */
package com.norbevia.xqe.runtree.olap.mdx.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import org.junit.jupiter.api.Test;

class CopyOnWriteIntegerSetTest
{
    @Test
    void cleanDropsTheElementsBelowAnAbsentValue()
    {
        CopyOnWriteIntegerSet set = new CopyOnWriteIntegerSet(new int[] { 2, 5, 9 }, false);
        set.clean(3);
        assertArrayEquals(new int[] { 5, 9 }, set.getData());
    }
}
