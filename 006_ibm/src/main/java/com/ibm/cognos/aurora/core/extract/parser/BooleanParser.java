/*
 * Reads trimmed text as a boolean and sets no value for any other text, including empty text, or
 * when BOOLEAN is taboo. The locale argument is not used.
 */
package com.ibm.cognos.aurora.core.extract.parser;

import com.ibm.cognos.aurora.api.model.datatype.BaseDataType;
import com.ibm.cognos.aurora.api.model.value.ValueFactory;
import com.ibm.icu.util.ULocale;

import java.util.EnumSet;

/**
 * Reads "true" and "false" (in any case).
 */
public final class BooleanParser implements ITextParser
{
    public BooleanParser(ULocale locale)
    {
    }

    public void parse(String text, ParseResult result)
    {
        parse(text, null, result);
    }

    public void parse(String text, EnumSet<BaseDataType> tabooTypes, ParseResult result)
    {
        // Cleared first, so text such as "yes", "1" or "" leaves the value null.
        result.setValue(null);
        if (text == null || (tabooTypes != null && tabooTypes.contains(BaseDataType.BOOLEAN)))
        {
            return;
        }
        String t = text.trim();
        if ("true".equalsIgnoreCase(t))
        {
            result.setValue(ValueFactory.createBoolean(true));
        }
        else if ("false".equalsIgnoreCase(t))
        {
            result.setValue(ValueFactory.createBoolean(false));
        }
    }
}
