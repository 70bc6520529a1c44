/*
 * Registers the locale's date-time style pairs from SHORT to LONG. After them come ISO 8601 forms
 * with 'T' or a space, each with and without milliseconds, then a month-first pattern. The base
 * class uses the first one that consumes the whole text and makes a TIMESTAMP value.
 */
package com.ibm.cognos.aurora.core.extract.parser;

import com.ibm.cognos.aurora.api.model.datatype.BaseDataType;
import com.ibm.cognos.aurora.api.model.value.IValue;
import com.ibm.cognos.aurora.api.model.value.ValueFactory;
import com.ibm.icu.text.DateFormat;
import com.ibm.icu.util.TimeZone;
import com.ibm.icu.util.ULocale;

import java.util.Date;

/**
 * Reads dates with times of day as the locale writes them or in ISO 8601 forms.
 */
public final class TimestampParser extends AbstractDateTimeParser
{
    public TimestampParser(ULocale locale)
    {
        super(BaseDataType.TIMESTAMP);
        addFormat(DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, locale));
        addFormat(DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.MEDIUM, locale));
        addFormat(DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM, locale));
        addFormat(DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.LONG, locale));
        // Since parse demands the whole text, "2021-03-04T10:00:00.250" is read only by this
        // pattern; the next one stops at the '.' and is rejected.
        addPattern("yyyy-MM-dd'T'HH:mm:ss.SSS");
        addPattern("yyyy-MM-dd'T'HH:mm:ss");
        addPattern("yyyy-MM-dd HH:mm:ss.SSS");
        addPattern("yyyy-MM-dd HH:mm:ss");
        // Reads the month first whatever the locale, but it is tried only after every locale
        // format and ISO form.
        addPattern("MM/dd/yyyy HH:mm:ss");
    }

    @Override
    IValue makeValue(Date date, TimeZone tz)
    {
        return ValueFactory.createTimestamp(date, tz);
    }
}
