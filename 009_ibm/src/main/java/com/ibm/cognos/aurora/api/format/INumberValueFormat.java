package com.ibm.cognos.aurora.api.format;

/**
 * A format of plain numbers, possibly in scientific notation.
 */
public interface INumberValueFormat extends INumericValueFormat
{
    boolean isUseScientific();

    String getExponentSymbol();

    boolean isExponentSignAlwaysShown();

    /**
     * The fewest digits an exponent is shown with.
     */
    byte getMinimumExponentDigits();
}
