/*
 * Parses currency amounts for one locale into decimal values rounded to at most four decimal
 * places, and adds decorations for the currency and, when one is seen between digits, the grouping
 * separator. Static helpers guess which currencies a text mentions from three ISO sources:
 * currency codes, country codes and currency symbols. They look these up in tables that the static
 * initializer builds once from the ICU locales that have a currency. The parse methods use only
 * the instance's DecimalFormat, while the extraction methods use only the static tables.
 */
package com.ibm.cognos.aurora.core.extract.parser;

import com.ibm.cognos.aurora.api.model.datatype.BaseDataType;
import com.ibm.cognos.aurora.api.model.value.ValueFactory;
import com.ibm.cognos.aurora.api.model.value.decor.ValueDecorations;
import com.ibm.icu.math.BigDecimal;
import com.ibm.icu.text.DecimalFormat;
import com.ibm.icu.text.DecimalFormatSymbols;
import com.ibm.icu.util.Currency;
import com.ibm.icu.util.ULocale;

import java.math.MathContext;
import java.math.RoundingMode;
import java.text.ParsePosition;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class CurrencyParser implements ITextParser
{
    /**
     * When parsing fails on a plain space, that space is replaced with this character and the text
     * is parsed again.
     */
    private static final char NON_BREAK_SPACE = '\u00A0';

    private static final char BREAK_SPACE = ' ';
    /**
     * Parsing is skipped only when every one of these types is taboo.
     */
    private static EnumSet<BaseDataType> NUMBER_TYPES = EnumSet.of(
        BaseDataType.FLOAT,
        BaseDataType.DOUBLE,
        BaseDataType.INTEGER,
        BaseDataType.LONG,
        BaseDataType.DECIMAL);
    /**
     * Matches exactly three letters bounded by a non-letter or by the edge of the text; group 1
     * holds the letters.
     */
    private static final Pattern CURRENCY_CODE_PAT = Pattern.compile("(?:\\A|[^a-z^A-Z])([a-zA-Z]{3})(?:[^a-z^A-Z]|\\z)");
    /**
     * Like the code pattern, but it also accepts two letters, for ISO2 country codes.
     */
    private static final Pattern COUNTRY_CODE_PAT = Pattern.compile("(?:\\A|[^a-z^A-Z])([a-zA-Z]{2,3})(?:[^a-z^A-Z]|\\z)");
    /**
     * Matches a single Unicode currency-symbol character, so only single-character keys of the
     * symbol map can be found this way.
     */
    private static final Pattern CURRENCY_SYMBOL_PAT = Pattern.compile("\\p{Sc}");
    /**
     * Maps each symbol, as localized for its locale, to the ISO2 countries of the locales that use
     * it.
     */
    private static final Map<String, Set<String>> CURRENCY_SYMBOL_TO_COUNTRIES = new HashMap<String, Set<String>>();
    private static final Set<String> ISO_CURRENCY_CODES = new HashSet<String>();
    private static final Set<String> ISO_LOCAL_CURRENCY_SYMBOLS = new HashSet<String>();
    /**
     * ISO2_COUNTRIES and ISO3_COUNTRIES are filled in step, one entry per locale, so an index in
     * one names the same locale in the other; they can hold duplicates.
     */
    private static final List<String> ISO2_COUNTRIES = new ArrayList<String>();
    private static final List<String> ISO3_COUNTRIES = new ArrayList<String>();

    /**
     * Locales for which Currency returns null are skipped entirely, so they add no codes,
     * countries or symbols.
     */
    static
    {
        for (ULocale locale : Currency.getAvailableULocales())
        {
            Currency cur = Currency.getInstance(locale);
            if (null != cur)
            {
                ISO_CURRENCY_CODES.add(cur.getCurrencyCode());
                ISO2_COUNTRIES.add(locale.getCountry());
                ISO3_COUNTRIES.add(locale.getISO3Country());

                Set<String> countries = CURRENCY_SYMBOL_TO_COUNTRIES.get(cur.getSymbol(locale));
                if (null == countries)
                {
                    countries = new HashSet<String>();
                    CURRENCY_SYMBOL_TO_COUNTRIES.put(cur.getSymbol(locale), countries);
                }
                countries.add(locale.getCountry());
            }
        }
        ISO_LOCAL_CURRENCY_SYMBOLS.addAll(CURRENCY_SYMBOL_TO_COUNTRIES.keySet());
    }

    private final DecimalFormatSymbols mFormatSymbols;
    private final DecimalFormat mFormat;

    public CurrencyParser(ULocale locale)
    {
        this(locale, null);
    }

    public CurrencyParser(ULocale locale, Currency currency)
    {
        // The format is set to parse into BigDecimal, which the cast in parse relies on.
        mFormat = (DecimalFormat) DecimalFormat.getCurrencyInstance(locale);
        mFormat.setParseBigDecimal(true);
        if (null != currency)
        {
            // A null currency keeps the locale's default currency.
            mFormat.setCurrency(currency);
        }
        mFormatSymbols = mFormat.getDecimalFormatSymbols();
    }

    /**
     * Returns a read-only view of the symbol table keys.
     */
    public static Set<String> getAllLocalCurrencySymbols()
    {
        return Collections.unmodifiableSet(ISO_LOCAL_CURRENCY_SYMBOLS);
    }

    public void parse(String text, ParseResult result)
    {
        parse(text, null, result);
    }

    @Override
    public void parse(String text, EnumSet<BaseDataType> tabooTypes, ParseResult result)
    {
        // The result is cleared first, so every early return leaves no value and no decorations.
        result.setValue(null);
        result.getDecorations().clear();
        if (null == text || text.length() == 0)
        {
            return;
        }

        if (null != tabooTypes && tabooTypes.containsAll(NUMBER_TYPES))
        {
            return;
        }

        text = text.trim();
        if (text.length() == 0)
        {
            return;
        }

        // Only one leading plus is removed; a text of just "+" then becomes empty and returns with
        // no value.
        if (text.charAt(0) == '+')
        {
            text = text.substring(1);
        }

        if (text.length() == 0)
        {
            return;
        }

        ParsePosition pos = new ParsePosition(0);
        // pos ends up as the number of characters consumed, so a partial parse is told apart from
        // a full one by comparing it with the text length.
        BigDecimal bd = (BigDecimal) mFormat.parse(text, pos);
        // Each pass replaces at most one plain space, the one at the error index, and parses again
        // from the start. The loop stops once the whole text parses or the error is not at a
        // space.
        while (null == bd || pos.getIndex() != text.length())
        {
            if (pos.getErrorIndex() >= 0 && pos.getErrorIndex() < text.length() && text.charAt(pos.getErrorIndex()) == BREAK_SPACE)
            {
                StringBuilder buf = new StringBuilder(text);
                buf.setCharAt(pos.getErrorIndex(), NON_BREAK_SPACE);
                text = buf.toString();
                pos.setIndex(0);
                bd = (BigDecimal) mFormat.parse(text, pos);
            }
            else
            {
                break;
            }
        }

        // check if the result number is a fully match
        if (null != bd && pos.getIndex() == text.length())
        {
            java.math.BigDecimal javaBD = bd.toBigDecimal();
            // wholeDigits counts the digits before the decimal point. For 1234.56789, precision 9
            // minus scale 5 gives 4, so rounding to 8 significant digits gives 1234.5679. For
            // 0.000012, 2 minus 6 gives -4, newPrecision is 0, and setScale(4, HALF_UP) gives
            // 0.0000.
            int wholeDigits = javaBD.precision() - javaBD.scale();
            // round to at most 4 decimal places
            int newPrecision = wholeDigits + 4;
            result.setValue(ValueFactory.createDecimal(newPrecision > 0
                ? javaBD.round(new MathContext(newPrecision))
                : javaBD.setScale(4, RoundingMode.HALF_UP)));

            // Add currency decoration
            result.getDecorations().add(ValueDecorations.getCurrencyDecoration(mFormatSymbols.getCurrency()));

            boolean groupingSepFound = false;

            // Only the first occurrence is checked. It counts as grouping only with a digit on
            // each side, as in "1,234", where the separator is at index 1.
            int groupingSepPos = text.indexOf(mFormatSymbols.getGroupingSeparator());
            if (groupingSepPos != -1 && groupingSepPos > 0 && groupingSepPos < text.length()-1
                && Character.isDigit(text.charAt(groupingSepPos-1))
                && Character.isDigit(text.charAt(groupingSepPos+1)))
            {
                groupingSepFound = true;

                // Add thousands separator decoration
                result.getDecorations().add(ValueDecorations.geThousandsSeparatorDecoration(mFormatSymbols.getGroupingSeparator()));
            }
            
            // For locales that group with a no-break space, a plain space between digits also
            // counts; the decoration still records the no-break space.
            if (! groupingSepFound && mFormatSymbols.getGroupingSeparator() == (char) 0xA0)
            {
            	groupingSepPos = text.indexOf((char) 0x20);
                if (groupingSepPos != -1 && groupingSepPos > 0 && groupingSepPos < text.length()-1
                    && Character.isDigit(text.charAt(groupingSepPos-1))
                    && Character.isDigit(text.charAt(groupingSepPos+1)))
                {
                    groupingSepFound = true;

                    // Add thousands separator decoration
                    result.getDecorations().add(ValueDecorations.geThousandsSeparatorDecoration(mFormatSymbols.getGroupingSeparator()));
                }
            }
        }
    }

    /**
     * When no ISO code is found, the symbol and country guess is returned. Otherwise the codes are
     * narrowed to that guess, unless the guess is empty.
     */
    public static Set<Currency> extractCurrencies(String text)
    {
        Set<Currency> currByCode = extractCurrenciesByCode(text);
        Set<Currency> currBySymbolCountry = extractCurrenciesBySymbolAndCountry(text);

        if (currByCode.isEmpty())
        {
            return currBySymbolCountry;
        }

        if (!currBySymbolCountry.isEmpty())
        {
            currByCode.retainAll(currBySymbolCountry);
        }

        return currByCode;
    }

    /**
     * Extract Currencies from the text by matching [a-zA-Z]{3}.
     * If any matched string is in ISO_CURRENCY_CODES list, then it would be added to result
     */
    private static Set<Currency> extractCurrenciesByCode(String text)
    {
        Set<Currency> matched = new HashSet<Currency>();
        Matcher m = CURRENCY_CODE_PAT.matcher(text);
        while (m.find())
        {
            // Upper-casing makes code matching case-insensitive, so "usd" and "USD" both match.
            String match = m.group(1).toUpperCase();

            try
            {
                if (ISO_CURRENCY_CODES.contains(match))
                {
                    matched.add(Currency.getInstance(match));
                }
            }
            catch (IllegalArgumentException e)
            {
            }

            // The search restarts right after the three letters, so one delimiter can end one code
            // and start the next; "USD/EUR" yields both codes.
            m.region(m.end(1), m.regionEnd());
        }
        return matched;
    }

    /**
     * Extract currencies by matching the text with currency symbols and country codes.
     * Countries found by code are kept only if they also match a found currency symbol,
     * unless no symbol was found; without country codes, the symbol countries are used.
     */
    private static Set<Currency> extractCurrenciesBySymbolAndCountry(String text)
    {
        Set<Currency> matched = new HashSet<Currency>();

        Set<String> countriesByCode = extractCountriesByCode(text);
        Set<String> countriesBySymbol = extractCountriesByCurrencySymbol(text);
        if (!countriesByCode.isEmpty())
        {
            for (String country : countriesByCode)
            {
                ULocale locale = new ULocale("", country);
                Currency cur = Currency.getInstance(locale);

                // A non-empty set of symbol countries acts as a filter on the code countries.
                if (!countriesBySymbol.isEmpty())
                {
                    if (countriesBySymbol.contains(country))
                    {
                        matched.add(cur);
                    }
                }
                else
                {
                    matched.add(cur);
                }
            }
        }
        else
        {
            for (String country : countriesBySymbol)
            {
                ULocale locale = new ULocale("", country);
                matched.add(Currency.getInstance(locale));
            }
        }

        return matched;
    }

    /**
     * Extract countries from the text by matching [a-zA-Z]{2,3}
     * A two-letter match found in the ISO2_COUNTRIES list is added to the result.
     * A three-letter match is looked up in the ISO3_COUNTRIES list and, if found,
     * the related iso2 country is added to the result.
     */
    private static Set<String> extractCountriesByCode(String text)
    {
        Set<String> matched = new HashSet<String>();
        Matcher m = COUNTRY_CODE_PAT.matcher(text);
        while (m.find())
        {
            String country = m.group(1);

            if (country.length() == 3)
            {
                // The three-letter lookup is case-sensitive against ISO3_COUNTRIES, and the ISO2
                // code at the same index is what gets added.
                int index = ISO3_COUNTRIES.indexOf(country);
                if (index != -1)
                {
                    matched.add(ISO2_COUNTRIES.get(index));
                }
            }
            else if (country.length() == 2)
            {
                if (ISO2_COUNTRIES.contains(country))
                {
                    matched.add(country);
                }
            }

            // As with currency codes, restarting after the letters lets adjacent codes share a
            // delimiter.
            m.region(m.end(1), m.regionEnd());
        }
        return matched;
    }

    /**
     * Extract countries by currency symbol: match \p{Sc} in the text, then look up the matching countries in the CURRENCY_SYMBOL_TO_COUNTRIES map
     */
    private static Set<String> extractCountriesByCurrencySymbol(String text)
    {
        Set<String> matched = new HashSet<String>();
        Matcher m = CURRENCY_SYMBOL_PAT.matcher(text);
        while (m.find())
        {
            String symbol = m.group();
            // Symbols that are not keys in the table are ignored.
            if (CURRENCY_SYMBOL_TO_COUNTRIES.containsKey(symbol))
            {
                matched.addAll(CURRENCY_SYMBOL_TO_COUNTRIES.get(symbol));
            }
        }
        return matched;
    }
}
