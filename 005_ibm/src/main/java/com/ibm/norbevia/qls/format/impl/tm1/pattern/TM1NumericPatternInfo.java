package com.ibm.norbevia.qls.format.impl.tm1.pattern;

import com.ibm.cognos.aurora.core.logging.ILogger;
import com.ibm.cognos.aurora.core.logging.LoggerManager;
import com.ibm.cognos.qls.format.exception.InvalidFormatPatternException;
import com.ibm.cognos.qls.format.exception.QLSFormattingMessageKeys;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The base class for any TM1 number format string. It deals with information
 * shared by TM1 custom and build-in format strings. 
 */
public abstract class TM1NumericPatternInfo {
    protected static final ILogger logger = LoggerManager.getLogger("ATHENA.core.qls_formatting");
    public static final String PATTERN_SEPARATOR = ";";
    // Possible use in negative prefix/suffix
    public static final String LEFT_BRACKET = "(";
    public static final String RIGHT_BRACKET = ")";
    public static final String MINUS_SIGN = "-";
    protected static final String E = "E";
    protected static final char PLUS = '+';
    /**
     * Matches the numeric part of a pattern: # and 0 digits, grouping and
     * decimal separators and an optional exponent
     */
    protected static final Pattern numericPtn = Pattern.compile("(#|0|,|\\.)+(#|0)*(E(\\+)?(#|0)+)?");

    protected static final Pattern expPtn = Pattern.compile("E(\\+)?");

    private static final Pattern hashZeroPtn = Pattern.compile("(#*0)");

    private static final Pattern hashTrailingPtn = Pattern.compile("(#+)$");
    
    /**
     * This stays 0 unless a subclass sets it. It is a byte cast, so sizes above 127 wrap around.
     */
    protected byte decimalSize;

    protected String useParentheses = ""; // D= default, Y = use, N = don't use
    protected String positivePtn = "";
    protected String negativePtn = "";
    protected String formatPattern = "";
    protected String origFormatString = "";
    // Empty when the pattern has no currency symbol
    protected String currencySymbol = "";
    // Empty when the pattern has no percent symbol
    protected String percentSymbol = "";
    // null when no this pattern, "" when replace by empty string
    protected String whenZero = null;
    protected String whenNull = "";
    
    protected String positivePrefix = "";
    protected String positvieSuffix = "";
    protected String negativePrefix = "";
    protected String negativeSuffix = "";
    // if useTrailingSign is Y, a negative value will be formatted with a trailing sign
    protected String useTrailingSign = "D";
    // if useTrailingPercent is Y, a percent value will be formatted with a trailing percent
    protected String useTrailingPercent = "D";


    protected TM1NumericPatternInfo(String ptn){
        // Both subclasses rely on this check, so origFormatString is never null or empty after
        // construction.
        if (ptn == null || ptn.isEmpty()) {
            throw new InvalidFormatPatternException(QLSFormattingMessageKeys.GEN_InvalidFormatString,
                    ptn);
        }
        this.origFormatString = ptn;
    }

    /**
     * @return The size of digits after decimal
     */
    public byte getDecimalSize(){
       return decimalSize;
    }

    public abstract boolean isCustom();

    public abstract boolean isCurrencyFormat();

    public boolean hasNegativePattern() {
        return !negativePtn.isEmpty();
    }

    public String getPositivePattern() {
        return positivePtn;
    }

    public String getNegativePattern() {
        return negativePtn;
    }

    public String getUseParentheses() {
        return useParentheses;
    }

    public String getFormatPattern() {
        return this.formatPattern;
    }

    public String getCurrencySymbol() {
        return this.currencySymbol;
    }

    public String getPercentSymbol() {
        return this.percentSymbol;
    }
    
    public String getUseTrailingPercent(){
        return this.useTrailingPercent;
    }

    public String getNullPattern(){
        return this.whenNull;
    }

    public abstract boolean isPercentFormat();

    public abstract boolean isScientificFormat();

    protected abstract void parsePercentSymbol();

    public String getPositivePrefix() {
        return this.positivePrefix;
    }

    public String getPositiveSuffix() {
        return this.positvieSuffix;
    }

    public String getNegativePrefix() {
        return this.negativePrefix;
    }

    public String getNegativeSuffix() {
        return this.negativeSuffix;
    }

    protected String covertMDXExponent2ICU(String numericPart) {
        final Matcher m = expPtn.matcher(numericPart);
        if (m.find()) {
            // collapse the # digits of the exponent into 0 digits:
            // "E0##" & "E#00"-->"E00"
            String leading = numericPart.substring(0, m.end());
            String trailing = numericPart.substring(m.end());
            // Exponent digit placeholders are collapsed into 0 digits. For example, "0.0E+#00" has
            // the trailing part "#00": "#0" becomes "0", giving "00". "E0##" has the trailing part
            // "0##": the "##" at the end becomes "0", giving "00".
            trailing = hashZeroPtn.matcher(trailing).replaceAll("0");
            trailing = hashTrailingPtn.matcher(trailing).replaceAll("0");
            numericPart = leading + trailing;
        }
        return numericPart;
    }
    
    public String getZeroPattern(){
        return this.whenZero;
    }

    protected void setZeroPattern(String zeroPtn) {
        this.whenZero = zeroPtn;
    }

    protected static String processEscapeQuote(String inFormatString) {
        // The order matters: "\%" must become the quoted literal '%' before all other backslashes
        // are removed. Double quotes then become ICU single quotes.
        return inFormatString.replaceAll(Pattern.quote("\\%"), "'%'").replaceAll(Pattern.quote("\\"), "").replaceAll(Pattern.quote("\""), "'");
    }
    
    protected static String removeEscapeQuote(String inFormatString) {
        // This strips escapes and quotes entirely, for text that is shown literally rather than
        // passed to ICU.
        return inFormatString.replaceAll(Pattern.quote("\\"), "").replaceAll(Pattern.quote("\""), "");
    }
    
    public String getUseTrailingSign() {
        return this.useTrailingSign;
    }
}
