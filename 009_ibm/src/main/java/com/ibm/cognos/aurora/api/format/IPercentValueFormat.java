package com.ibm.cognos.aurora.api.format;

/**
 * A format of percentages.
 */
public interface IPercentValueFormat extends INumericValueFormat
{
    String getPercentSymbol();

    int getPercentScale();
}
