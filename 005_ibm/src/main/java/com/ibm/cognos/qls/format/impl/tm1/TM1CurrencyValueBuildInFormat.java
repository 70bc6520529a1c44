package com.ibm.cognos.qls.format.impl.tm1;

import com.ibm.cognos.aurora.api.model.datatype.IDataType;
import com.ibm.norbevia.qls.format.impl.tm1.pattern.TM1BuildInNumericPatternInfo;
import com.ibm.norbevia.qls.format.impl.tm1.pattern.TM1NumericPatternInfo;
import com.ibm.icu.text.DecimalFormat;
import com.ibm.icu.text.DecimalFormatSymbols;

import java.util.Locale;

/**
 * 
 * This class represents the representation of TM1 build-in custom format for
 * currency value.
 * 
 */

public class TM1CurrencyValueBuildInFormat extends TM1CurrencyValueFormat {

    private static final char NON_BREAK_SPACE = '\u00A0';
    private static final char WHITE_SPACE = '\u0000';

    protected TM1CurrencyValueBuildInFormat(String inFormatString,
            IDataType inDataType, Locale inLocale,

            TM1NumericPatternInfo patternInfo) {
        super(inFormatString, inDataType, inLocale, patternInfo);

        TM1BuildInNumericPatternInfo bldInPtnInfo = (TM1BuildInNumericPatternInfo) patternInfo;

        processCurrency(format, bldInPtnInfo);

        useTrailingSymbol = "D";
        TM1NumericBuildInFormatHelper.processCommonBuildInSections(format, bldInPtnInfo);

    }

    private void processCurrency(DecimalFormat format, TM1BuildInNumericPatternInfo bldInPtnInfo) {
        if (bldInPtnInfo.getCurrencySymbolDisplay().equalsIgnoreCase("Y")) {
            displayCurrencyCode(format, bldInPtnInfo);
        } else if (bldInPtnInfo.getCurrencySymbolDisplay().equalsIgnoreCase("D")) {
            displayCurrencySymbol(format, bldInPtnInfo);
        } else {
            displayNumberOnly(format);
        }
    }

    private void displayCurrencySymbol(DecimalFormat format, TM1BuildInNumericPatternInfo bldInPtnInfo) {

        DecimalFormatSymbols symbols = format.getDecimalFormatSymbols();
        String curSymbol = bldInPtnInfo.getCurrencySymbol();
        if (TM1CurrencyValueFormat.getAllI18nCurrencyCodes().contains(curSymbol)) {
            // put symbol in object if it is code
            String symbol = TM1CurrencyValueFormat.getCurrencyCodeSymbolMap().get(curSymbol);
            symbols.setCurrencySymbol(symbol);
            this.currencySymbol = symbol;
        } else {
            symbols.setCurrencySymbol(curSymbol);
            this.currencySymbol = curSymbol;
        }

        format.setDecimalFormatSymbols(symbols);

    }

    private void displayNumberOnly(DecimalFormat format) {

        DecimalFormatSymbols symbols = format.getDecimalFormatSymbols();
        symbols.setCurrencySymbol("");
        format.setDecimalFormatSymbols(symbols);
        // need to remove the /u00A0 if any
        format.setPositivePrefix(format.getPositivePrefix()
                .replace(NON_BREAK_SPACE, WHITE_SPACE).trim());
        format.setPositiveSuffix(format.getPositiveSuffix()
                .replace(NON_BREAK_SPACE, WHITE_SPACE).trim());
        format.setNegativePrefix(format.getNegativePrefix()
                .replace(NON_BREAK_SPACE, WHITE_SPACE).trim());
        format.setNegativeSuffix(format.getNegativeSuffix()
                .replace(NON_BREAK_SPACE, WHITE_SPACE).trim());
        this.currencySymbol = "";

    }

    private void displayCurrencyCode(DecimalFormat format, TM1BuildInNumericPatternInfo bldInPtnInfo) {

        // check currency code is valid, warn if not, but always set
        DecimalFormatSymbols symbols = format.getDecimalFormatSymbols();
        String inputCurrencyCode = bldInPtnInfo.getCurrencySymbol();

        if (!TM1CurrencyValueFormat.getAllI18nCurrencyCodes().contains(inputCurrencyCode)) {
            if (logger.isWarnEnabled()) {
                logger.warn(String.format("Unidentified Currency Code (%s) in build-in Currency Format (%s).",
                        inputCurrencyCode, getDsFormatString()),
                        this.getClass().getName() + "::displayCurrencyCode()");
            }
        }

        symbols.setCurrencySymbol(inputCurrencyCode);
        this.currencySymbol = inputCurrencyCode;
        format.setDecimalFormatSymbols(symbols);

    }

    public boolean isShowNumberOnlyInCurrencyDisplay() {
        return ((TM1BuildInNumericPatternInfo) getPatternInfo()).getCurrencySymbolDisplay().equalsIgnoreCase("N");
    }

}
