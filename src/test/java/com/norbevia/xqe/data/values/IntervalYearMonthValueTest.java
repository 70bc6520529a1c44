/*
 * Builds year-month intervals from literals through a helper and checks their string form. ISO
 * duration literals are folded into the qualifier's fields. addMonths crosses zero and year
 * boundaries with the sign kept in front.
 */
package com.norbevia.xqe.data.values;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.norbevia.xqe.data.types.DataTypeFactory;
import com.norbevia.xqe.data.types.IntervalQualifier;

import org.junit.jupiter.api.Test;

/**
 * Year-month intervals set from duration literals and moved by a number of months.
 */
class IntervalYearMonthValueTest
{
    private static IntervalYearMonthValue interval(IntervalQualifier qualifier, String literal)
    {
        IntervalYearMonthValue value = DataValueFactory.createIntervalYearMonthValue(
            DataTypeFactory.getIntervalYearMonthType(qualifier));
        value.set(literal);
        return value;
    }

    @Test
    void durationLiteralsFitTheQualifier()
    {
        // 14 months is 12 plus 2, so YEAR TO MONTH shows 1-02; P1Y2M in a MONTH-only interval
        // folds the year into 14.
        assertEquals("1-02", interval(IntervalQualifier.INTERVAL_YEAR_TO_MONTH, "P14M").getString());
        assertEquals("14", interval(IntervalQualifier.INTERVAL_MONTH, "P1Y2M").getString());
    }

    @Test
    void addMonthsKeepsTheSign()
    {
        IntervalYearMonthValue negative = interval(IntervalQualifier.INTERVAL_YEAR_TO_MONTH, "-1-00");
        // -12 months plus 1 gives -11 months, shown as -0-11.
        negative.addMonths(1);
        assertEquals("-0-11", negative.getString());

        IntervalYearMonthValue zero = interval(IntervalQualifier.INTERVAL_YEAR_TO_MONTH, "0-00");
        // 0 minus 3 months gives -3 months, shown as -0-03 with the sign ahead of the zero year.
        zero.addMonths(-3);
        assertEquals("-0-03", zero.getString());
    }
}
