/*
 * Base of the date, time and timestamp parsers. A subclass constructor registers its formats
 * through addFormat or addPattern. parse() tries those formats in that order, and the first one
 * that takes in the whole trimmed text wins; makeValue then turns the Date into the subclass's
 * value. mType is the type the subclass produces, and naming it in tabooTypes makes parse() set no
 * value.
 */
package com.ibm.cognos.aurora.core.extract.parser;

import com.ibm.cognos.aurora.api.model.datatype.BaseDataType;
import com.ibm.cognos.aurora.api.model.value.IValue;
import com.ibm.cognos.aurora.api.model.value.DateTimeValue;
import com.ibm.icu.text.DateFormat;
import com.ibm.icu.text.SimpleDateFormat;
import com.ibm.icu.util.TimeZone;
import com.ibm.icu.util.ULocale;

import java.text.ParsePosition;
import java.util.ArrayList;
import java.util.Date;
import java.util.EnumSet;
import java.util.List;

/**
 * Tries a list of formats (the locale's, then ISO 8601 ones) on the whole text; the fields are read
 * in GMT so the value keeps them as written.
 */
abstract class AbstractDateTimeParser implements ITextParser
{
    private static final TimeZone GMT = TimeZone.getTimeZone("GMT");

    private final List<DateFormat> mFormats = new ArrayList<DateFormat>();
    private final BaseDataType mType;

    AbstractDateTimeParser(BaseDataType type)
    {
        mType = type;
    }

    void addFormat(DateFormat format)
    {
        // Non-lenient parsing makes out-of-range fields such as month 13 fail instead of rolling
        // over into the next year.
        format.setLenient(false);
        format.setCalendar(DateTimeValue.getISO8601Calendar());
        format.setTimeZone(GMT);
        mFormats.add(format);
    }

    void addPattern(String pattern)
    {
        // Uses the ROOT locale, so fixed patterns read the same whatever the user's locale.
        addFormat(new SimpleDateFormat(pattern, ULocale.ROOT));
    }

    abstract IValue makeValue(Date date, TimeZone tz);

    public void parse(String text, ParseResult result)
    {
        parse(text, null, result);
    }

    public void parse(String text, EnumSet<BaseDataType> tabooTypes, ParseResult result)
    {
        // Cleared first, so each early return leaves the result without a value.
        result.setValue(null);
        if (text == null || (tabooTypes != null && tabooTypes.contains(mType)))
        {
            return;
        }
        String t = text.trim();
        if (t.length() == 0)
        {
            return;
        }
        ParsePosition pos = new ParsePosition(0);
        for (DateFormat f : mFormats)
        {
            // One ParsePosition serves every format, so its index and error index are reset before
            // each attempt.
            pos.setIndex(0);
            pos.setErrorIndex(-1);
            Date d = f.parse(t, pos);
            // Demands that the whole text be consumed: "2021-03-04x" against yyyy-MM-dd stops
            // before the "x" and is rejected.
            if (d != null && pos.getIndex() == t.length())
            {
                result.setValue(makeValue(d, GMT));
                return;
            }
        }
    }
}
