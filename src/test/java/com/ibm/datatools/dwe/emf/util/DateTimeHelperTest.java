/*
 * Checks that DateTimeHelper.toDate turns a yyyy-MM-dd string into a Date whose year, month and
 * day in the default time zone match it. Calendar months count from 0, so March is 2.
 */
package com.ibm.datatools.dwe.emf.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Calendar;
import org.junit.jupiter.api.Test;

class DateTimeHelperTest {

    @Test
    void toDateKeepsTheGivenDay() {
        Calendar cal = Calendar.getInstance();
        cal.setTime(DateTimeHelper.toDate("2005-03-14"));
        assertEquals(2005, cal.get(Calendar.YEAR));
        assertEquals(Calendar.MARCH, cal.get(Calendar.MONTH));
        assertEquals(14, cal.get(Calendar.DAY_OF_MONTH));
    }
}
