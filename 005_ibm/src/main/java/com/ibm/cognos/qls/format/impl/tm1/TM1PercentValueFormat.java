/*
 * Percent format for TM1 patterns that starts from the locale's ICU percent formatter and then
 * applies either the custom pattern or the shared build-in settings. The percent symbol and the
 * trailing-percent flag come from the pattern info, while the scale comes from the formatter.
 */
package com.ibm.cognos.qls.format.impl.tm1;

import com.ibm.cognos.aurora.api.format.IPercentValueFormat;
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
 * This class represents the representation of TM1 custom format for percent
 * value.
 * 
 */

public class TM1PercentValueFormat extends TM1NumericValueFormat implements
        IPercentValueFormat {

    public final static String PERCENTAGE = "%";
    public final static String PERMILL = "\u2030";
    public final static String ESCAPE_PERCENT = "\\%";
    public final static String QUOTE_PERCENT = "'%'";

    public TM1PercentValueFormat(String inFormatString, IDataType inDataType,
            Locale inLocale, TM1NumericPatternInfo patternInfo) {

        super(inFormatString, inDataType, inLocale, patternInfo);

        // The percent instance multiplies by 100 before display, e.g. 0.125 with two decimals
        // shows as 12.50 with a percent sign.
        format = (DecimalFormat) NumberFormat.getPercentInstance(inLocale);

        DecimalFormatSymbols symbols = format.getDecimalFormatSymbols();
        symbols.setZeroDigit('0');

        // Change prefix and suffix for custom Percent Format
        if (patternInfo.isCustom()) {
            // A custom pattern replaces the multiplier along with the prefixes and suffixes; e.g.
            // a per-mille pattern sets it to 1000.
            format.applyPattern(patternInfo.getFormatPattern());
        } else {
            // Build-in cases
            TM1NumericBuildInFormatHelper.processCommonBuildInSections(format,
                    (TM1BuildInNumericPatternInfo) patternInfo);
        }

    }

    /**
     * Returns percentage symbol used in the format.
     */
    public String getPercentSymbol() {
        return this.getPatternInfo().getPercentSymbol();
    }

    /**
     * Returns the formatter's multiplier, which is 100 for the default percent formatter.
     */
    public int getPercentScale() {
        return format.getMultiplier();
    }

    /**
     * @see com.ibm.cognos.aurora.api.format.IValueFormat#getValueFormatCategory()
     */
    public IValueFormatCategory getValueFormatCategory() {
        return IValueFormatCategory.IPercentValueFormat;
    }

    /**
     * Read from the pattern info, not from the formatter, so it stays as configured even if the
     * applied pattern places the sign elsewhere.
     */
    public String getTrailingPercent() {
        return this.ptnInfo.getUseTrailingPercent();
    }

}
