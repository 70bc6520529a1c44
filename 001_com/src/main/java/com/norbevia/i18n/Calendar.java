package com.norbevia.i18n;

import com.ibm.icu.util.GregorianCalendar;

/**
 * A Gregorian calendar in the default time zone, set field by field and formatted with
 * {@link DateTimeFormat}.
 */
public class Calendar extends GregorianCalendar
{
    private static final long serialVersionUID = 1L;

    public Calendar()
    {
        super();
        // Clears every field, so a field left unset takes its epoch default rather than the
        // current time.
        clear();
    }
}
