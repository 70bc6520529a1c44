package com.ibm.cognos.aurora.api.format;

import com.ibm.cognos.aurora.api.model.value.IValue;

/**
 * Turns values into display text following a data source's format string.
 */
public interface IValueFormat
{
    String format(IValue value);

    /**
     * @return true when the format string is a custom pattern rather than a built-in one.
     */
    boolean isCustom();

    boolean isBlankWhenZero();

    /**
     * @return the text shown for zero, or null to format zero as a number.
     */
    String getWhenZero();

    boolean isBlankWhenNull();

    /**
     * @return the text shown for a null value.
     */
    String getWhenNull();

    /**
     * @return the format string as the data source gave it.
     */
    String getDsFormatString();

    /**
     * @return the equivalent ICU pattern.
     */
    String getICUFormatPattern();

    /**
     * Names the subinterface this format implements, so callers can tell which cast is valid.
     */
    IValueFormatCategory getValueFormatCategory();

    /**
     * @return how digits are shaped for the locale ("none" for none).
     */
    String getDigitShaping();
}
