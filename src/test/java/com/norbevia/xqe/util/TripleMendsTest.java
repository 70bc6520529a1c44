package com.norbevia.xqe.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.HashSet;
import java.util.Set;

import org.junit.jupiter.api.Test;

class TripleMendsTest
{
    /** Two triples of three nulls are equal, so a set keeps one of them. */
    @Test
    void emptyTriplesAreOneKey()
    {
        Set<Triple> keys = new HashSet<Triple>();
        keys.add(new Triple(null, null, null));
        keys.add(new Triple(null, null, null));
        assertEquals(1, keys.size());
    }
}
