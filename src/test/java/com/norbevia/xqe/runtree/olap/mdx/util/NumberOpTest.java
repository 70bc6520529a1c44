package com.norbevia.xqe.runtree.olap.mdx.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigInteger;

import org.junit.jupiter.api.Test;

class NumberOpTest
{
    /** A product past the long range comes back exact as a BigInteger, not wrapped to a positive long. */
    @Test
    void multipliesALargeNegativeLongExactly()
    {
        // The exact product is two below Long.MIN_VALUE. A long multiply would wrap it to
        // 9223372036854775806.
        assertEquals(new BigInteger("-9223372036854775810"), NumberOp.multiply(-4611686018427387905L, 2L));
    }
}
