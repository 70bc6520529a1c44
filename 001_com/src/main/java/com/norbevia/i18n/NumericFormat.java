/*
 * Formats numbers through one ICU DecimalFormat that is picked once by style and locale. Any style
 * other than STYLE_CURRENCY gets the plain number format, and a null locale means the JVM default.
 * Formatting, separator queries and setters all share that one instance, so a setter changes every
 * later format call.
 */
package com.norbevia.i18n;

import com.ibm.icu.text.DecimalFormat;
import com.ibm.icu.text.NumberFormat;
import com.ibm.icu.util.Currency;

import java.util.Locale;

/**
 * Locale-aware number formatting (ICU decimal formats) in one of the styles below.
 */
public class NumericFormat
{
    /** Plain decimal numbers. */
    public static final int STYLE_NUMBER = 9;
    /** Currency amounts. */
    public static final int STYLE_CURRENCY = 11;

    private final DecimalFormat format;

    public NumericFormat()
    {
        this(STYLE_NUMBER, Locale.getDefault());
    }

    public NumericFormat(Locale locale)
    {
        this(STYLE_NUMBER, locale);
    }

    public NumericFormat(int style, Locale locale)
    {
        Locale l = locale == null ? Locale.getDefault() : locale;
        NumberFormat nf = style == STYLE_CURRENCY ? NumberFormat.getCurrencyInstance(l) : NumberFormat.getNumberInstance(l);
        // The cast expects ICU to return a DecimalFormat for the chosen locale and style.
        format = (DecimalFormat) nf;
    }

    public String format(long value) { return format.format(value); }
    public String format(double value) { return format.format(value); }
    public String format(Number value) { return format.format(value); }

    public char getDecimalSeparator()
    {
        return format.getDecimalFormatSymbols().getDecimalSeparator();
    }

    public char getGroupingSeparator()
    {
        return format.getDecimalFormatSymbols().getGroupingSeparator();
    }

    public String getCurrencySymbol()
    {
        return format.getDecimalFormatSymbols().getCurrencySymbol();
    }

    /** Sets the currency by its ISO 4217 code; the fraction digits follow the currency's. */
    public void setCurrency(String isoCode)
    {
        format.setCurrency(Currency.getInstance(isoCode));
    }

    /**
     * Applying a pattern resets the fraction-digit and grouping settings to what the pattern says,
     * so call those setters after it.
     */
    public void setPattern(String pattern) { format.applyPattern(pattern); }
    public void setMaximumFractionDigits(int digits) { format.setMaximumFractionDigits(digits); }
    public int getMaximumFractionDigits() { return format.getMaximumFractionDigits(); }
    public void setGroupingUsed(boolean used) { format.setGroupingUsed(used); }
}
