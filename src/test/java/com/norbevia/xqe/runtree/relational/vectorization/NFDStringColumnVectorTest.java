/*
 * A character column of length 4 with two rows holds "ab" and "ab  ", and the two values must
 * compare equal and hash alike.
 */
package com.norbevia.xqe.runtree.relational.vectorization;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.norbevia.xqe.data.types.DataTypeFactory;

import org.junit.jupiter.api.Test;

/**
 * Normalized character columns used as hash join and group-by keys.
 */
class NFDStringColumnVectorTest
{
    @Test
    void valuesEqualUpToTrailingBlanksHashAlike()
    {
        NFDStringColumnVector column = new NFDStringColumnVector(DataTypeFactory.getCharType(4), false, 2, null);
        column.assign(0, "ab");
        column.assign(1, "ab  ");
        assertTrue(column.equals(0, 1));
        // Keys that compare equal need equal hashes, or a hash join or group-by would place them
        // in different buckets.
        assertEquals(column.hashCode(0), column.hashCode(1));
    }
}
