package com.ibm.cognos.aurora.core.extract;

import com.ibm.cognos.aurora.core.extract.parser.CurrencyParser;
import com.ibm.cognos.aurora.core.util.LCID;
import com.ibm.cognos.aurora.core.util.UniqueNameSet;
import com.ibm.icu.util.Currency;
import com.ibm.icu.util.ULocale;

import java.util.HashSet;
import java.util.Set;

class XLSExtracterCommon
{
    static boolean hasDecimalPortion(double d)
    {
        // Truncating cast toward zero, so for negatives the difference is still the fractional
        // magnitude: -2.5 gives |-2.5 - -2| = 0.5. Values within 1e-8 of a whole number count as
        // whole.
        double fractionalPart = Math.abs(d - (long) d);
        return (fractionalPart > gDecimalThreshold);
    }

    /**
     * Only the year placeholder marks a date, so "d-MMM" alone is not a date format. Null or empty
     * formats are never dates.
     */
    static boolean hasDateFormatting(String formatString)
    {
        if (formatString == null || formatString.length() == 0) {
            return false;
        }
        // Excel date formats use placeholders like:
        // "m/d/yy", "m/d/yy h:mm" d-MMM-yy d-MMM
        return formatString.contains("yy")
                || formatString.contains("YY");
    }

    /**
     * Any 'h' or 'H' counts as time, including one inside literal text, so a date-only format
     * containing such a letter also reports time.
     */
    static boolean hasTimeFormatting(String formatString)
    {
        if (formatString == null || formatString.length() == 0) {
            return false;
        }
        // Excel date formats use placeholders like:
        // "m/d/yy", "m/d/yy h:mm"
        return formatString.contains("h") || formatString.contains("H");
    }

    static boolean hasPercentFormatting(String formatString)
    {
        if (formatString == null || formatString.length() == 0) {
            return false;
        }
        // Excel number formats use placeholders like:
        // "#,##0", "0.0%"
        return formatString.contains("%");
    }

    /**
     * Any '$' marks a currency, so "[$-1C14]d/mm/yy" is treated as currency here too. The caller
     * tests date and time first for that reason.
     */
    static boolean hasCurrencyFormatting(String formatString)
    {
        if (formatString == null || formatString.length() == 0) {
            return false;
        }
        // Excel currency formats use placeholders like:
        // "[$$-409]#,##0.00", "[$€-x-euro2] #,##0.00;[red]-[$€-x-euro2] #,##0.00"
        return formatString.contains("$");
    }

    /**
     * Only the last comma is checked. It must sit between two digit placeholders, so the trailing
     * scaling comma in "#,##0.0," is rejected even though an earlier grouping comma exists.
     */
    static boolean hasThousandsGroupedFormatting(String formatString)
    {
        // Excel number formats use placeholders like:
        // "#,##0", "#,##0.00", "# ?/?", "0.00\," To indicate that the number is to be displayed in
        // multiples of 1,000, add a trailing comma to the format string. "#,##0.0,", "#.?,tri"
        if (formatString == null || formatString.length() == 0) {
            return false;
        }
        int commaPos = formatString.lastIndexOf(',');
        // Excluding position 0 and the last position keeps both charAt calls below in range.
        if (-1 == commaPos || 0 == commaPos || (formatString.length() - 1 == commaPos)) {
            return false;
        }

        char charBefore = formatString.charAt(commaPos - 1);
        char charAfter = formatString.charAt(commaPos + 1);
        return (('#' == charBefore || '0' == charBefore || '?' == charBefore) && ('#' == charAfter
                || '0' == charAfter || '?' == charAfter));
    }

    /**
     * Precondition: formatString contains '$' and is not null. The result is never empty, because
     * it falls back to the locale's currency.
     */
    static Set<com.ibm.icu.util.Currency> extractCurrenciesFromFormat(String formatString,
            ULocale defaultLocale)
    {
        Set<com.ibm.icu.util.Currency> result = new HashSet<com.ibm.icu.util.Currency>();
        com.ibm.icu.util.Currency defaultCurrency = com.ibm.icu.util.Currency
                .getInstance(defaultLocale);

        // Format string examples:
        // [$$-409]#,##0.00
        // [$€-x-euro2] #,##0.00;[red]-[$€-x-euro2] #,##0.00
        // #,##0.00 €;[Red]-#,##0.00 €
        // #,##0.00 $USD;(#,##0.00 $USD)
        // #,##0.00 [$VEB];(#,##0.00 [$VEB])
        // [$-1C14]d/mm/yy;@
        // [$-1001]d\ mmmm;@
        // [$-1001]d\ mmmm;@
        int firstCurrencySymbolPos = formatString.indexOf('$');
        if (firstCurrencySymbolPos < 0) {
            throw new IllegalArgumentException("Not a currency format: " + formatString);
        }

        // "$#" means the bare dollar sign stands for the local currency, not USD.
        if (firstCurrencySymbolPos + 1 < formatString.length()
                && '#' == formatString.charAt(firstCurrencySymbolPos + 1)) {
            // $ is local currency, just insert it...
            result.add(defaultCurrency);
        }
        else if (firstCurrencySymbolPos > 0 && '[' == formatString.charAt(firstCurrencySymbolPos - 1))
        {
            // There are no parentheses around the format string and it has explicit currency
            int closingBracketPos = formatString.indexOf(']', firstCurrencySymbolPos);
            if (closingBracketPos < 0) {
                throw new RuntimeException("Malformed format string: " + formatString);
            }

            // From here formatString holds only the text between '$' and ']', e.g. "€-x-euro2" or
            // "-1C14".
            formatString = formatString.substring(firstCurrencySymbolPos + 1, closingBracketPos);
            int dashPos = formatString.indexOf('-');
            // A dash at position 0 ("-1C14") has an empty symbol part. It falls to the else branch
            // and the whole "-1C14" is handed to the parser.
            if (dashPos > 0) {
                // $€-x-euro2
                // $-1C14
                // $VEB
                String currencyCodePart = formatString.substring(0, dashPos);

                // Use actual LCID if it is available
                String lcidPart = formatString.substring(dashPos + 1);
                if (lcidPart != null && lcidPart.length() > 0) {
                    ULocale locale = null;
                    try {
                        // The part after the dash is read as a hex Windows LCID, e.g. "409" is
                        // 0x409 = 1033.
                        locale = LCID.toLocale(Integer.parseInt(lcidPart, 16));
                    } catch (NumberFormatException e) {
                        // not a hexadecimal LCID, e.g. "x-euro2"
                    }
                    if (null != locale) {
                        Currency cur = Currency.getInstance(locale);
                        if (null != cur) {
                            result.add(cur);
                        }
                    }
                }

                // If unable to find currency for LCID, extract currency from string
                if (result.isEmpty()) {
                    result.addAll(CurrencyParser.extractCurrencies(currencyCodePart));
                }
            }
            else {
                // "$VEB], or
                // $€ - no dash $$ - special case of dollar-sign
                result.addAll(CurrencyParser.extractCurrencies(formatString));
            }
        }

        // if all else fails, use the default currency - case "#,##0.00 $USD;(#,##0.00 $USD)"
        if (result.isEmpty()) {
            result.add(defaultCurrency);
        }

        return result;
    }

    /**
     * Names are kept unique across every sheet this helper sees until clearNames is called.
     */
    String makeNameUnique(String name)
    {
        return mUniqueHeaders.insert(name);
    }

    void clearNames()
    {
        mUniqueHeaders.clear();
    }

    private static final double gDecimalThreshold = 1e-8;

    private UniqueNameSet mUniqueHeaders = new UniqueNameSet();
}
