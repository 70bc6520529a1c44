/*
 * Number format for TM1 patterns that picks an ICU scientific or plain locale formatter from the
 * pattern info. It then either applies the custom pattern directly or runs the shared build-in
 * settings for precision, negatives and grouping. The getters report the resulting formatter state
 * rather than the pattern info.
 */
package com.ibm.cognos.qls.format.impl.tm1;

import com.ibm.cognos.aurora.api.format.INumberValueFormat;
import com.ibm.cognos.aurora.api.format.IValueFormatCategory;
import com.ibm.cognos.aurora.api.model.datatype.IDataType;
import com.ibm.norbevia.qls.format.impl.tm1.pattern.TM1BuildInNumericPatternInfo;
import com.ibm.norbevia.qls.format.impl.tm1.pattern.TM1NumericPatternInfo;
import com.ibm.icu.text.DecimalFormat;
import com.ibm.icu.text.DecimalFormatSymbols;
import com.ibm.icu.text.NumberFormat;

import java.util.Locale;

/**
 * 
 * This class represents the representation of TM1 custom or build-in format for
 * number value.
 * 
 */
public class TM1NumberValueFormat extends TM1NumericValueFormat implements
        INumberValueFormat {

    /**
     * Constructs a TM1NumberValueFormat instance.
     * 
     * @param inFormatString
     * @param inDataType
     * @param inLocale
     * @param patternInfo
     */
    public TM1NumberValueFormat(String inFormatString, IDataType inDataType,
            Locale inLocale, TM1NumericPatternInfo patternInfo) {

        super(inFormatString, inDataType, inLocale, patternInfo);
        // The scientific choice is made before any custom pattern is applied, so a custom pattern
        // can still switch scientific notation on or off.
        if (patternInfo.isScientificFormat()) {
            format = (DecimalFormat) NumberFormat.getScientificInstance(inLocale);
        } else {
            format = (DecimalFormat) NumberFormat.getInstance(inLocale);
        }

        DecimalFormatSymbols symbols = format.getDecimalFormatSymbols();
        symbols.setZeroDigit('0');

        if (patternInfo.isCustom()) {
            format.applyPattern(patternInfo.getFormatPattern());
        } else { // build-in format
            // Only build-in formats force the exponent sign, e.g. 1.2E+3 rather than 1.2E3; custom
            // patterns keep what the pattern says.
            format.setExponentSignAlwaysShown(true);
            TM1NumericBuildInFormatHelper.processCommonBuildInSections(format, (TM1BuildInNumericPatternInfo) patternInfo);
        }
    }

    public boolean isUseScientific() {
        return format.isScientificNotation();
    }

    public String getExponentSymbol() {
        return format.getDecimalFormatSymbols().getExponentSeparator();
    }

    public IValueFormatCategory getValueFormatCategory() {
        return IValueFormatCategory.INumberValueFormat;
    }

    public boolean isExponentSignAlwaysShown() {
        return format.isExponentSignAlwaysShown();
    }

    /**
     * Taken from the formatter, so it reflects the custom pattern's exponent digits or the ICU
     * default.
     */
    public byte getMinimumExponentDigits() {
        return format.getMinimumExponentDigits();
    }

}
