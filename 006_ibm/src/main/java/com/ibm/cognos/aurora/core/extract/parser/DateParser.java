/*
 * Registers the locale's four date styles from SHORT to FULL, then a fixed ISO pattern. The base
 * class tries them in that order, and the first whole-text match makes a DATE value through
 * ValueFactory.createDate.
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
 * Reads dates as the locale writes them (short to full styles) or as yyyy-MM-dd.
 */
public final class DateParser extends AbstractDateTimeParser
{
    public DateParser(ULocale locale)
    {
        super(BaseDataType.DATE);
        addFormat(DateFormat.getDateInstance(DateFormat.SHORT, locale));
        addFormat(DateFormat.getDateInstance(DateFormat.MEDIUM, locale));
        addFormat(DateFormat.getDateInstance(DateFormat.LONG, locale));
        addFormat(DateFormat.getDateInstance(DateFormat.FULL, locale));
        // Used after all the locale styles, so text such as "2021-03-04" is read the same way in
        // any locale.
        addPattern("yyyy-MM-dd");
    }

    @Override
    IValue makeValue(Date date, TimeZone tz)
    {
        return ValueFactory.createDate(date, tz);
    }
}
