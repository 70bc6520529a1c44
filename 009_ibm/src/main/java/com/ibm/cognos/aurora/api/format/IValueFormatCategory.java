package com.ibm.cognos.aurora.api.format;

/**
 * The kinds of value format, named after the interface each implements.
 */
public enum IValueFormatCategory
{
    NullValueFormat,
    INumberValueFormat,
    ICurrencyValueFormat,
    IPercentValueFormat
}
