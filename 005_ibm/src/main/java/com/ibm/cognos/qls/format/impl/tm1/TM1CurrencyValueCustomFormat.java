/*
 * Currency format built from a user-written pattern: after the parent sets up a locale currency
 * formatter, the pattern and the pattern info's currency symbol replace its defaults, and the
 * trailing-symbol flag is derived from the resulting suffix.
 */
package com.ibm.cognos.qls.format.impl.tm1;

import com.ibm.cognos.aurora.api.model.datatype.IDataType;
import com.ibm.norbevia.qls.format.impl.tm1.pattern.TM1NumericPatternInfo;
import com.ibm.icu.text.DecimalFormatSymbols;

import java.util.Locale;

/**
 * 
 * This class represents the representation of TM1 custom format for currency
 * value.
 * 
 */

public class TM1CurrencyValueCustomFormat extends TM1CurrencyValueFormat {

    protected TM1CurrencyValueCustomFormat(String inFormatString,
            IDataType inDataType, Locale inLocale,

            TM1NumericPatternInfo patternInfo) {

        super(inFormatString, inDataType, inLocale, patternInfo);

        format.applyPattern(patternInfo.getFormatPattern());
        currencySymbol = getPatternInfo().getCurrencySymbol();

        DecimalFormatSymbols symbols = format.getDecimalFormatSymbols();
        symbols.setCurrencySymbol(currencySymbol);
        format.setDecimalFormatSymbols(symbols);

        // Runs after the symbols are set, so the suffix is compared against the chosen symbol;
        // e.g. a suffix of " €" with symbol "€" gives "Y", while a symbol in the prefix gives "N".
        if (format.getPositiveSuffix().endsWith(currencySymbol)) {
            useTrailingSymbol = "Y";
        } else {
            useTrailingSymbol = "N";
        }

    }

    public boolean isShowNumberOnlyInCurrencyDisplay() {
        return false;
    }

}
