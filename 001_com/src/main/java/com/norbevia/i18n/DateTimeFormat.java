package com.norbevia.i18n;

import com.ibm.icu.text.SimpleDateFormat;
import com.ibm.icu.util.ULocale;

import java.text.FieldPosition;
import java.util.Locale;

/**
 * Date and time formatting with a pattern (ICU/Java pattern letters).
 */
public class DateTimeFormat
{
    private final SimpleDateFormat format;

    /**
     * @param locale locale of month and day names; null for the default locale
     */
    public DateTimeFormat(String pattern, Locale locale)
    {
        format = new SimpleDateFormat(pattern, locale == null ? ULocale.getDefault() : ULocale.forLocale(locale));
    }

    public String format(Calendar calendar)
    {
        // Takes the calendar's zone on every call, so each calendar is printed in its own local
        // time.
        format.setTimeZone(calendar.getTimeZone());
        return format.format(calendar, new StringBuffer(), new FieldPosition(0)).toString();
    }
}
