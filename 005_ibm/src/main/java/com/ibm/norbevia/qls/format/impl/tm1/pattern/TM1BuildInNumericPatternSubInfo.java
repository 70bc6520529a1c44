/*
 * Splits a "|"-separated built-in info string into positional tokens: style, precision,
 * parentheses flag, currency symbol, currency-symbol display, group separators and zero-blank
 * flag. Positions past the end of the token array keep the field defaults. The style sets the
 * default for group separators and also decides whether the sixth token is used.
 */
package com.ibm.norbevia.qls.format.impl.tm1.pattern;

import java.util.regex.Pattern;

/**
 * This class deals with the TM1 build-in format string.
 */
public class TM1BuildInNumericPatternSubInfo {
    private String style = "";// P, S, C, F, CO, G
    /**
     * Stays 0 unless a second token is given.
     */
    private byte precision;// the size of digits after decimal
    private String useParentheses = "";
    private String currencySymbol = "";
    private String currencySymbolDisplay = "D";
    private String displayGroupSeparators = "D";
    private String displayZeroBlank = "N";
    private static final String FIELD_SEPARATOR = "|";
    public static final String BUILDIN_PERCENT_STYLE = "P";
    public static final String BUILDIN_SCIENTIFIC_STYLE = "S";
    public static final String BUILDIN_CURRENCY_STYLE = "C";
    public static final String BUILDIN_FIXED_STYLE = "F";
    public static final String BUILDIN_COMMA_STYLE = "CO"; 
    public static final String BUILDIN_GENERAL_STYLE = "G";

    /**
     * <p>
     * Parse the build-in info string for each token.
     * </p>
     * @param buildin the "|" separated build-in info
     */
    public TM1BuildInNumericPatternSubInfo(String buildin) {
        // inner token is seperated by "|"
        String[] bdIn = buildin.split(Pattern.quote(FIELD_SEPARATOR));

        // Style is the 1st token
        this.style = bdIn[0];
        // Runs before the precision token is read, so "G|3" still ends with precision 3.
        if (style.equals(BUILDIN_GENERAL_STYLE)) this.precision = 0;
        // Fixed and General default to no group separators and Comma to "Y"; other styles keep
        // "D".
        if (style.equals(BUILDIN_FIXED_STYLE) || style.equals(BUILDIN_GENERAL_STYLE)) this.displayGroupSeparators = "N";
        if (style.equals(BUILDIN_COMMA_STYLE)) this.displayGroupSeparators = "Y";

        if (bdIn.length > 1) {
            // Byte.parseByte throws NumberFormatException for non-numeric text or values outside
            // -128 to 127; "F|2" gives 2.
            this.precision = Byte.parseByte(bdIn[1]);
        }

        if (bdIn.length > 2) {
            this.useParentheses = bdIn[2];
        }

        if (bdIn.length > 3) {
            this.currencySymbol = bdIn[3];
        }

        // An empty token, as in "C|2|N|$||Y", keeps the default "D".
        if (bdIn.length > 4 && bdIn[4] != null && !bdIn[4].isEmpty()) {
            this.currencySymbolDisplay = bdIn[4];
        }
        
        // Only percent and currency styles take this token, so in "F|2|N||D|Y" the fixed style
        // keeps "N".
        if (bdIn.length > 5 && (style.equals(BUILDIN_PERCENT_STYLE) || style.equals(BUILDIN_CURRENCY_STYLE)) && bdIn[5] != null && !bdIn[5].isEmpty()) {
            this.displayGroupSeparators = bdIn[5];
        }

        // Seventh token; TM1BuildInNumericPatternInfo treats "Y" in any case as blanking zero
        // values.
        if (bdIn.length > 6 && bdIn[6] != null && !bdIn[6].isEmpty()) {
            this.displayZeroBlank = bdIn[6];
        }
    }

    public String getStyle() {
        return style;
    }

    public byte getPrecision() {
        return precision;
    }

    public String getUseParentheses() {
        return useParentheses;
    }

    public String getCurrencySymbol() {
        return currencySymbol;
    }
    
    public String getCurrencySymbolDisplay() {
        return currencySymbolDisplay;
    }
    
    public String getDisplayGroupSeparators() {
        return displayGroupSeparators;
    }

    public String getDisplayZeroBlank() {
        return displayZeroBlank;
    }

    @Override
    public String toString() {
        return "TM1BuildInNumericPatternSubInfo [style=" + style + ", precision=" + precision + ", useParentheses="
                + useParentheses + ", currencySymbol=" + currencySymbol + ", currencySymbolDisplay=" + currencySymbolDisplay + ", displayGroupSeparators="
                + displayGroupSeparators + ", displayZeroBlank=" + displayZeroBlank + "]";
    }
}
