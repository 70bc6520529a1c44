/*
 * Parses a TM1 built-in number format, where a form feed separates a ";"-split pattern part from a
 * "|"-separated info part. The constructor first splits the pattern part into a positive and an
 * optional negative pattern. It then builds a TM1BuildInNumericPatternSubInfo from the info part
 * and copies its parentheses flag, currency symbol and precision into the inherited fields. The
 * percent, currency, scientific and general checks all compare the sub info's style token, so they
 * rely on initSubInfo having run.
 */
package com.ibm.norbevia.qls.format.impl.tm1.pattern;

import com.ibm.cognos.qls.format.exception.InvalidFormatPatternException;
import com.ibm.cognos.qls.format.exception.QLSFormattingMessageKeys;

import java.util.regex.Pattern;

/**
 * Handles TM1 build-in format strings: a pattern part and a "|" separated
 * info part (such as "F|1|N") separated by a form feed, parsed into
 * precision, parentheses use, currency symbol, etc.
 */
public class TM1BuildInNumericPatternInfo extends TM1NumericPatternInfo {
    private TM1BuildInNumericPatternSubInfo subInfo;

    public TM1BuildInNumericPatternInfo(String ptn) {
        super(ptn);
        // Pattern.quote makes the form feed match literally; the first piece is the pattern part
        // and the second the info part.
        String[] ary = ptn.split(Pattern.quote("\f"));
        initPatterns(removeEscapeQuote(ary[0]));
        // Must come after initPatterns, because a "P" style makes parsePercentSymbol read the
        // positive pattern set there.
        initSubInfo(ary[1]);
        if (logger.isDebugEnabled()) {
            logger.debug(String.format("Processing a TM1 build-in format string (%s)", ptn),
                    TM1BuildInNumericPatternInfo.class.getName() + "::TM1BuildInNumericPatternInfo()");
        }
    }

    private void initSubInfo(String buildInfo) {
        subInfo = new TM1BuildInNumericPatternSubInfo(buildInfo);
        this.useParentheses = subInfo.getUseParentheses();
        // An info string with fewer than three tokens leaves this flag empty, so it falls back to
        // "N".
        if (this.useParentheses.isEmpty()) this.useParentheses = "N";
        this.currencySymbol = subInfo.getCurrencySymbol();
        this.decimalSize = subInfo.getPrecision();
        if ("P".equals(subInfo.getStyle())) {
            parsePercentSymbol();
        }
        // Setting whenZero to "" rather than leaving it null makes a zero value display as an
        // empty string.
        if (isDisplayZeroBlank()) setZeroPattern("");
    }

    @Override
    protected void parsePercentSymbol() {
        // for Percent, the last character of the positive pattern is the percent symbol
        String ptn = getPositivePattern();
        // The percent symbol is the pattern's final character, so "0.00%" gives "%", while "0.00"
        // fails the check below.
        this.percentSymbol = ptn.substring(ptn.length() - 1);
        if (!"%".equals(this.percentSymbol)) {
            throw new InvalidFormatPatternException(QLSFormattingMessageKeys.GEN_InvalidPercentFormat, formatPattern);
        }
    }

    /**
     * Initialize positivePtn and negativePtn based on inputs.
     * @param inPtn the pattern part of the build-in format string
     */
    private void initPatterns(String inPtn) {
        formatPattern = inPtn;
        String[] ptns = formatPattern.split(Pattern.quote(PATTERN_SEPARATOR));
        // String.split drops trailing empty sections, so "0.00;" counts as one section; an empty
        // pattern or more than two sections is rejected.
        if ((ptns.length == 1 && "".equals(ptns[0])) || ptns.length > 2){
            throw new InvalidFormatPatternException(
                    QLSFormattingMessageKeys.GEN_InvalidSectionsFormat, formatPattern);
        }
        positivePtn = ptns[0];
        // With a single section negativePtn stays "", so hasNegativePattern reports false.
        if (ptns.length == 2) negativePtn = ptns[1];
    }

    @Override
    public boolean isPercentFormat() {
        return subInfo.getStyle().equals(TM1BuildInNumericPatternSubInfo.BUILDIN_PERCENT_STYLE);
    }

    @Override
    public boolean isCurrencyFormat() {
        return subInfo.getStyle().equals(TM1BuildInNumericPatternSubInfo.BUILDIN_CURRENCY_STYLE);
    }
    
    @Override
    public boolean isScientificFormat() {
        return subInfo.getStyle().equals(TM1BuildInNumericPatternSubInfo.BUILDIN_SCIENTIFIC_STYLE);
    }

    public boolean isGeneral() {
        return subInfo.getStyle().equals(TM1BuildInNumericPatternSubInfo.BUILDIN_GENERAL_STYLE);
    }

    public TM1BuildInNumericPatternSubInfo getSubInfo() {
        return subInfo;
    }

    public String getCurrencySymbolDisplay() {
        return subInfo.getCurrencySymbolDisplay();
    }
    
    public String getUsingGroupSeparators() {
        return subInfo.getDisplayGroupSeparators();
    }

    /**
     * The test ignores case, so "y" also blanks zeros; the sub info defaults this token to "N".
     */
    public boolean isDisplayZeroBlank() {
        return subInfo.getDisplayZeroBlank().equalsIgnoreCase("Y");
    }

    @Override
    public boolean isCustom() {
        return false;
    }

    @Override
    public String toString() {
        return "TM1BuildInNumericPatternInfo [subInfo=" + subInfo + ", decimalSize=" + decimalSize
                + ", useParentheses=" + useParentheses + ", positivePtn=" + positivePtn + ", negativePtn=" + negativePtn
                + ", formatPattern=" + formatPattern + ", origFormatString=" + origFormatString + ", currencySymbol="
                + currencySymbol + ", percentSymbol=" + percentSymbol + ", whenZero=" + whenZero + ", whenNull="
                + whenNull + ", positivePrefix=" + positivePrefix + ", positvieSuffix=" + positvieSuffix
                + ", negativePrefix=" + negativePrefix + ", negativeSuffix=" + negativeSuffix + "]";
    }
}
