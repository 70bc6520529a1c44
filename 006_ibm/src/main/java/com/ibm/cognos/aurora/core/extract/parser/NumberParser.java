/*
 * Parses the trimmed text with the locale's DecimalFormat in BigDecimal mode, so no precision is
 * lost before the type is chosen. It then picks long, double or decimal from whether the number is
 * whole, whether it fits a long and which types are taboo. Last, it looks for a grouping separator
 * to add the decoration. A value is set only when the whole text is consumed.
 */
package com.ibm.cognos.aurora.core.extract.parser;

import com.ibm.cognos.aurora.api.model.datatype.BaseDataType;
import com.ibm.cognos.aurora.api.model.value.ValueFactory;
import com.ibm.cognos.aurora.api.model.value.decor.ValueDecorations;
import com.ibm.icu.math.BigDecimal;
import com.ibm.icu.text.DecimalFormat;
import com.ibm.icu.text.NumberFormat;
import com.ibm.icu.util.ULocale;

import java.text.ParsePosition;
import java.util.EnumSet;

/**
 * Reads numbers as the locale writes them. Whole numbers give long values, others double values;
 * when a type is taboo the next wider one is tried (long, then double, then decimal). A grouping
 * separator between digits adds the thousands separator decoration.
 */
public final class NumberParser implements ITextParser
{
    private final DecimalFormat mFormat;
    private final char mGroupingSeparator;

    public NumberParser(ULocale locale)
    {
        mFormat = (DecimalFormat) NumberFormat.getNumberInstance(locale);
        // BigDecimal mode makes parse return an ICU BigDecimal, which is turned into a
        // java.math.BigDecimal below.
        mFormat.setParseBigDecimal(true);
        // Kept so parse can find the separator in the text and name it in the decoration.
        mGroupingSeparator = mFormat.getDecimalFormatSymbols().getGroupingSeparator();
    }

    public void parse(String text, ParseResult result)
    {
        parse(text, null, result);
    }

    public void parse(String text, EnumSet<BaseDataType> tabooTypes, ParseResult result)
    {
        result.setValue(null);
        if (text == null)
        {
            return;
        }
        String t = text.trim();
        if (t.startsWith("+"))
        {
            // A leading "+" is dropped before parsing, so "+12" is parsed as "12".
            t = t.substring(1);
        }
        if (t.length() == 0)
        {
            return;
        }
        ParsePosition pos = new ParsePosition(0);
        Number n = mFormat.parse(t, pos);
        // The whole text must be consumed: for "12abc" parsing stops at index 2 and no value is
        // set.
        if (n == null || pos.getIndex() != t.length())
        {
            return;
        }
        java.math.BigDecimal bd = (n instanceof BigDecimal) ? ((BigDecimal) n).toBigDecimal() : new java.math.BigDecimal(n.toString());
        // Zero counts as whole outright. Otherwise trailing zeros are stripped first: 12.50
        // becomes 12.5 with scale 1, so it is not whole, while 1200 becomes 1.2E+3 with scale -2,
        // so it is whole.
        boolean whole = bd.signum() == 0 || bd.stripTrailingZeros().scale() <= 0;
        // Uses long only when the magnitude is at most Long.MAX_VALUE. 9223372036854775808 is too
        // large and falls through to double, and so does Long.MIN_VALUE, whose magnitude is one
        // larger.
        if (whole && bd.abs().compareTo(java.math.BigDecimal.valueOf(Long.MAX_VALUE)) <= 0 && !taboo(tabooTypes, BaseDataType.LONG))
        {
            result.setValue(ValueFactory.createLong(bd.longValue()));
        }
        else if (!taboo(tabooTypes, BaseDataType.DOUBLE))
        {
            result.setValue(ValueFactory.createDouble(bd.doubleValue()));
        }
        else if (!taboo(tabooTypes, BaseDataType.DECIMAL))
        {
            result.setValue(ValueFactory.createDecimal(bd));
        }
        else
        {
            // When long, double and decimal are all taboo, no value and no decoration are set.
            return;
        }
        int sep = t.indexOf(mGroupingSeparator);
        // Only the first separator is checked, and it must sit between two digits. In "1,234" with
        // ',' as separator, sep is 1, flanked by '1' and '2', so the decoration is added.
        if (sep > 0 && sep < t.length() - 1 && Character.isDigit(t.charAt(sep - 1)) && Character.isDigit(t.charAt(sep + 1)))
        {
            result.getDecorations().add(ValueDecorations.geThousandsSeparatorDecoration(mGroupingSeparator));
        }
    }

    private static boolean taboo(EnumSet<BaseDataType> tabooTypes, BaseDataType type)
    {
        return tabooTypes != null && tabooTypes.contains(type);
    }
}
