/*
 * Registers the locale's SHORT and MEDIUM time styles, then three fixed patterns from most to
 * least precise. The base class takes the first one that consumes the whole text and makes a TIME
 * value.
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
 * Reads times of day as the locale writes them or as HH:mm:ss(.SSS) and HH:mm.
 */
public final class TimeParser extends AbstractDateTimeParser
{
    public TimeParser(ULocale locale)
    {
        super(BaseDataType.TIME);
        addFormat(DateFormat.getTimeInstance(DateFormat.SHORT, locale));
        addFormat(DateFormat.getTimeInstance(DateFormat.MEDIUM, locale));
        // Because the whole text must match, "12:30:15" fails here at the missing '.' and is read
        // by HH:mm:ss, while "12:30" reaches HH:mm.
        addPattern("HH:mm:ss.SSS");
        addPattern("HH:mm:ss");
        addPattern("HH:mm");
    }

    @Override
    IValue makeValue(Date date, TimeZone tz)
    {
        return ValueFactory.createTime(date, tz);
    }
}
