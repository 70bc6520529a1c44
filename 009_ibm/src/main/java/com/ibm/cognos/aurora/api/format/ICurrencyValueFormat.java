package com.ibm.cognos.aurora.api.format;

/**
 * A format of amounts of money.
 */
public interface ICurrencyValueFormat extends INumericValueFormat
{
    /**
     * Text, not a boolean, like the other getUseXxx methods of these formats.
     */
    String getUseTrailingSymbol();

    String getCurrencySymbol();
}
