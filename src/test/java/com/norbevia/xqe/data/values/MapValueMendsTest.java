/*
 * Puts one varchar value under the key Integer 1 in two map values of an untyped map type. It then
 * checks that the maps compare equal by their entries, not by identity.
 */
package com.norbevia.xqe.data.values;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.norbevia.xqe.data.types.DataTypeFactory;

import org.junit.jupiter.api.Test;

/** Maps filled as the MAP function fills them, under the keys' plain objects. */
class MapValueMendsTest
{
    @Test
    void mapsWithTheSameEntriesAreEqual()
    {
        MapValue first = DataValueFactory.createMapValue(DataTypeFactory.getMapType(null, null));
        MapValue second = DataValueFactory.createMapValue(DataTypeFactory.getMapType(null, null));
        VarcharValue cheap = DataValueFactory.createVarcharValue();
        cheap.set("cheap");
        // The key is a plain Integer object, not a data value.
        first.put(Integer.valueOf(1), cheap);
        second.put(Integer.valueOf(1), cheap);

        assertEquals(first, second);
    }
}
