package com.ibm.cognos.aurora.api.format;

/**
 * A format of numbers: grouping, and the prefixes and suffixes of positive and negative numbers.
 */
public interface INumericValueFormat extends IValueFormat
{
    String getUseTrailingSign();

    boolean isUseGrouping();

    byte getGroupingSize();

    char getGroupDelimiter();

    char getDecimalDelimiter();

    /**
     * Digits shown after the decimal delimiter.
     */
    byte getDecimalSize();

    String getPositivePrefix();

    String getPositiveSuffix();

    String getNegativePrefix();

    String getNegativeSuffix();

    String getUseParentheses();
}
