/*
 * Takes text only when it holds the locale's percent sign and parses it with the locale's percent
 * format. If that fails, it retries once with regular and no-break spaces removed. It yields a
 * double with the percent decoration, and sets nothing when DOUBLE is taboo.
 */
package com.ibm.cognos.aurora.core.extract.parser;

import com.ibm.cognos.aurora.api.model.datatype.BaseDataType;
import com.ibm.cognos.aurora.api.model.value.ValueFactory;
import com.ibm.cognos.aurora.api.model.value.decor.ValueDecorations;
import com.ibm.icu.text.DecimalFormat;
import com.ibm.icu.text.NumberFormat;
import com.ibm.icu.util.ULocale;

import java.text.ParsePosition;
import java.util.EnumSet;

/**
 * Reads percentages as the locale writes them ("10%" gives 0.1) with the percent decoration.
 */
public final class PercentParser implements ITextParser
{
    private final DecimalFormat mFormat;
    private final char mPercent;

    public PercentParser(ULocale locale)
    {
        mFormat = (DecimalFormat) NumberFormat.getPercentInstance(locale);
        mPercent = mFormat.getDecimalFormatSymbols().getPercent();
    }

    public void parse(String text, ParseResult result)
    {
        parse(text, null, result);
    }

    public void parse(String text, EnumSet<BaseDataType> tabooTypes, ParseResult result)
    {
        result.setValue(null);
        if (text == null || (tabooTypes != null && tabooTypes.contains(BaseDataType.DOUBLE)))
        {
            return;
        }
        String t = text.trim();
        // Text without the percent sign is rejected before any parsing.
        if (t.indexOf(mPercent) < 0)
        {
            return;
        }
        ParsePosition pos = new ParsePosition(0);
        Number n = mFormat.parse(t, pos);
        if (n == null || pos.getIndex() != t.length())
        {
            // also accept the sign without the locale's spacing, e.g. "10%" where it writes "10 %"
            String compact = t.replace(" ", "").replace("\u00A0", "");
            // Parsing starts again from the start of the compacted text.
            pos.setIndex(0);
            n = mFormat.parse(compact, pos);
            if (n == null || pos.getIndex() != compact.length())
            {
                return;
            }
        }
        // The percent format has already scaled the number, so "10%" gives 0.1.
        result.setValue(ValueFactory.createDouble(n.doubleValue()));
        // The decoration is added only after a value was set.
        result.getDecorations().add(ValueDecorations.getPercentDecoration(mPercent));
    }
}
