/*
 * Covers three areas of exact numeric values. Narrowing longs, floats, doubles and BigDecimals
 * into smallint and tinyint values throws ValueConversionException when out of range. Null long,
 * smallint and tinyint values compare as zero under both zero-based null modes. Decimal values set
 * from strings are checked for truncation, roundUp and equality with hashing across scales.
 */
package com.norbevia.xqe.data.values;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.norbevia.xqe.data.types.DataTypeFactory;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.NullBehavior;

import java.math.BigDecimal;

import org.junit.jupiter.api.Test;

/**
 * Exact numeric values: narrowing into tinyint and smallint, nulls ordered as zero, and decimals
 * set from strings, rounded and hashed.
 */
class ExactNumericValueTest
{
    @Test
    void narrowingOutsideTheTypeRangeFails()
    {
        SmallintValue smallint = DataValueFactory.createSmallintValue();
        // 40000 is beyond 32767, the largest smallint value, whether it is given as a long or as a
        // BigDecimal.
        assertThrows(ValueConversionException.class, () -> smallint.set(40000L));
        assertThrows(ValueConversionException.class, () -> smallint.set(new BigDecimal("40000")));
        SmallintValue scaled = DataValueFactory.createSmallintValue(DataTypeFactory.getSmallintType(2));
        // A float of 500.0 fits a plain smallint, yet setting it into the value built from
        // getSmallintType(2) throws.
        assertThrows(ValueConversionException.class, () -> scaled.set(500.0f));

        TinyintValue tinyint = DataValueFactory.createTinyintValue();
        // 200 and 300 are rejected alike whether they come as a double, a float or a BigDecimal.
        assertThrows(ValueConversionException.class, () -> tinyint.set(200.0));
        assertThrows(ValueConversionException.class, () -> tinyint.set(300.0f));
        assertThrows(ValueConversionException.class, () -> tinyint.set(new BigDecimal("200")));
        // 1.5 is in range and is not rejected; it narrows to 1, with the fraction dropped rather
        // than rounded up to 2.
        tinyint.set(new BigDecimal("1.5"));
        assertEquals(1, tinyint.getInteger());
        // sqlCompareTo returns a BooleanValue instead of an int, here TRUE for the value 1 against
        // a tinyint 1.
        assertEquals(BooleanValue.TRUE, tinyint.sqlCompareTo(DataValueFactory.createTinyintValue((byte) 1)));
    }

    @Test
    void nullComparesAsZeroUnderZeroFirstAndZeroLast()
    {
        LongValue longNull = DataValueFactory.createLongValue();
        // Setting 10 before setNull leaves a stale value behind; had the comparison used it, 10
        // against 5 would give 1 instead of -1.
        longNull.set(10L);
        longNull.setNull();
        LongValue longFive = DataValueFactory.createLongValue();
        longFive.set(5L);
        SmallintValue smallintNull = DataValueFactory.createSmallintValue(10);
        smallintNull.setNull();
        TinyintValue tinyintNull = DataValueFactory.createTinyintValue((byte) 10);
        tinyintNull.setNull();

        // The expected results are the same for both modes: null ranks as 0, so 0 against 5 gives
        // -1, and 5 against null gives 1.
        for (NullBehavior mode : new NullBehavior[] { NullBehavior.ZERO_FIRST, NullBehavior.ZERO_LAST }) {
            assertEquals(-1, longNull.compareTo(longFive, mode), mode.toString());
            assertEquals(1, longFive.compareTo(longNull, mode), mode.toString());
            assertEquals(-1, smallintNull.compareTo(DataValueFactory.createSmallintValue(5), mode), mode.toString());
            assertEquals(-1, tinyintNull.compareTo(DataValueFactory.createTinyintValue((byte) 5), mode), mode.toString());
        }
    }

    @Test
    void decimalStringRoundUpAndHash()
    {
        DecimalValue whole = DataValueFactory.createDecimalValue(DataTypeFactory.getDecimalType(5, 0));
        whole.set("1.5");
        // With scale 0, the string 1.5 becomes 1, truncated rather than rounded half up.
        assertEquals("1", whole.getString());

        DecimalValue exact = DataValueFactory.createDecimalValue(DataTypeFactory.getDecimalType(9, 4));
        exact.set("1.2300");
        // roundUp(2) leaves 1.2300 unchanged, since nothing but zeros follows the second decimal
        // place, and the string keeps the type's four places.
        exact.roundUp(2);
        assertEquals("1.2300", exact.getString());

        DecimalValue oneScale = DataValueFactory.createDecimalValue(DataTypeFactory.getDecimalType(5, 1));
        oneScale.set("1.5");
        DecimalValue twoScale = DataValueFactory.createDecimalValue(DataTypeFactory.getDecimalType(5, 2));
        twoScale.set("1.50");
        // 1.5 at scale 1 and 1.50 at scale 2 are equal and hash alike. BigDecimal.equals, by
        // contrast, treats them as different because their scales differ.
        assertEquals(oneScale, twoScale);
        assertEquals(oneScale.hashCode(), twoScale.hashCode());
    }
}
