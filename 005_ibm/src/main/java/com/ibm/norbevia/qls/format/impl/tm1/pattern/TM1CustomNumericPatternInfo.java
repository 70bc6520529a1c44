/*
 * Turns a TM1 custom numeric format string of up to four ";" sections (positive, negative, zero,
 * null) into ICU-ready positive and negative patterns plus derived attributes. The constructor
 * splits the sections, cuts each pattern into prefix, numeric part and suffix, rewrites exponents,
 * and has ICU validate the combined pattern under the locale. It then detects currency and percent
 * symbols and bracket and trailing-sign use, rejects percent plus currency, counts decimals and
 * stores the final formatPattern. Each step reads fields set by earlier ones, so reordering them
 * changes results, and invalid input ends in InvalidFormatPatternException.
 */
package com.ibm.norbevia.qls.format.impl.tm1.pattern;

import com.ibm.cognos.qls.format.exception.InvalidFormatPatternException;
import com.ibm.cognos.qls.format.exception.QLSFormattingMessageKeys;
import com.ibm.cognos.qls.format.impl.tm1.TM1CurrencyValueFormat;
import com.ibm.icu.text.DecimalFormat;
import com.ibm.icu.text.DecimalFormatSymbols;

import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TM1CustomNumericPatternInfo extends TM1NumericPatternInfo {
    /**
     * Numeric parts found by numericPtn; empty when a pattern has no numeric part or, for the
     * negative one, when there is no negative section.
     */
    private String negativeInnerPattern = "";
    private String positiveInnerPattern = "";
    private static final String DECIMAL_SEPARATOR = ".";
    // For icu validation
    private static final Double TEST_DOUBLE = new Double(-12345.67);

    public TM1CustomNumericPatternInfo(String ptn, Locale locale) {
        super(ptn);
        parseSections();
        parsePrefixSuffixInnerPattern();
        // Exponent needs to be converted first so that they can be detected in next steps
        covertCustomExponent2ICU();
        // Runs after exponent rewriting so ICU sees the converted exponent, and before symbol
        // detection so malformed patterns fail with ICU's own message.
        initialValidation(locale);
        parseCurrencySymbol();
        parsePercentSymbol();
        setIfShowNegativeInBracket();
        setUseTrailingSign();
        checkIfUniqueFormat();
        setDecimalSize();
        setFormatPattern();
        if (logger.isDebugEnabled()) {
            logger.debug(String.format("Processing a TM1 custom format string (%s) with Locale %s", ptn, locale.toString()),
                    TM1CustomNumericPatternInfo.class.getName() + "::TM1CustomNumericPatternInfo()");
        }
    }
    
    // Determine whether the negative symbol should be displayed as a trailing sign
    private void setUseTrailingSign(){
        // Only for non-bracketed patterns with a negative section: "-#,##0" has no "-" in its
        // suffix and gives "N", "#,##0-" has one only in its suffix and gives "Y", and a "-" on
        // both sides leaves "D".
        if (useParentheses.equalsIgnoreCase("N") && hasNegativePattern()){
            if (!getNegativeSuffix().contains("-")) {
                useTrailingSign = "N";
            } else if (!getNegativePrefix().contains("-")) {
                useTrailingSign = "Y";
            }
        }
    }

    private void setDecimalSize() {
        // Counts digits between "." and "E" or the end of the positive numeric part: for
        // "#,##0.00E+00" the "." is at index 5 and "E" at 8, so 8 - 5 - 1 = 2; without a "." the
        // size stays 0.
        int indexE = positiveInnerPattern.indexOf("E");
        String ptn = indexE >= 0 ? positiveInnerPattern.substring(0, indexE) : positiveInnerPattern;
        if (ptn.contains(DECIMAL_SEPARATOR)) {
            int indexD = ptn.indexOf(DECIMAL_SEPARATOR);
            int end = indexE < 0 ? ptn.length() : indexE;
            this.decimalSize = (byte) (end - indexD - 1);
        }
    }

    /**
     * Convert the TM1 exponent notation of the positive and negative patterns into ICU form
     */
    private void covertCustomExponent2ICU() {
        if (getPositivePattern().contains(E)){
            String newPositiveInnerPattern = covertMDXExponent2ICU(positiveInnerPattern);
            // Replaces the numeric part inside the full pattern and keeps the inner-pattern field
            // in step, so setDecimalSize and isScientificFormat see the converted form.
            this.setPositivePattern(this.getPositivePattern().replace(positiveInnerPattern, newPositiveInnerPattern));
            positiveInnerPattern = newPositiveInnerPattern;
        }
        if (getNegativePattern().contains(E)){
            String newNegativeInnerPattern = covertMDXExponent2ICU(negativeInnerPattern);
            this.setNegativePattern(this.getNegativePattern().replace(negativeInnerPattern, newNegativeInnerPattern));
            negativeInnerPattern = newNegativeInnerPattern;
        }
    }

    /**
     * Split the positive and, if present, negative pattern into prefix, numeric
     * part and suffix.<br/>
     * For the number formatPattern <b>"$#,##0.00)%"</b>,
     * <ul>
     * <li>prefix is <b>"$"</b></li>
     * <li>suffix is <b>")%"</b></li>
     * <li>numeric part is <b>"#,##0.00"</b></li>
     * </ul>
     */
    private void parsePrefixSuffixInnerPattern() {
        parsePositivePattern(this.getPositivePattern());
        if (hasNegativePattern()) {
            parseNegativePattern(this.getNegativePattern());
            // Only the prefix and suffix of the negative section are used later, so differing
            // numeric parts are logged, not rejected.
            if (!positiveInnerPattern.equals(negativeInnerPattern) && logger.isWarnEnabled()) {
                logger.warn(new StringBuilder().append("Warning: ").append(origFormatString)
                        .append(" has different numeric parts in its positive and negative sections.")
                        .append(" For the negative section, only the PREFIX and SUFFIX are noted; other")
                        .append(" attributes are taken only from the positive section. ").toString(),
                        getClass().getName() + "::parsePrefixSuffixInnerPattern()");
            }
        }
    }

    private void parsePositivePattern(String positivePattern) {
        Matcher m = parsePattern(positivePattern);
        if (m == null) {
            // With no numeric part the whole text becomes the prefix, e.g. "abc" gives prefix
            // "abc" and an empty suffix.
            this.positivePrefix = positivePattern;
            this.positvieSuffix = "";
            this.positiveInnerPattern = "";
        } else {
            // For "(#,##0)" the match is "#,##0", giving prefix "(" and suffix ")".
            this.positivePrefix = positivePattern.substring(0, m.start());
            this.positvieSuffix = positivePattern.substring(m.end());
            this.positiveInnerPattern = m.group();
        }
    }

    private void parseNegativePattern(String negativePattern) {
        Matcher m = parsePattern(negativePattern);
        if (m == null) {
            this.negativePrefix = negativePattern;
            this.negativeSuffix = "";
            this.negativeInnerPattern = "";
        } else {
            this.negativePrefix = negativePattern.substring(0, m.start());
            this.negativeSuffix = negativePattern.substring(m.end());
            this.negativeInnerPattern = m.group();
        }
    }

    private Matcher parsePattern(String target) {
        Matcher m = numericPtn.matcher(target);
        // Only the first match is used, so a second numeric run later in the text stays part of
        // the suffix.
        if (m.find()) return m;
        return null;
    }

    private void initialValidation(Locale locale) {
        DecimalFormatSymbols symbolsByLocale = new DecimalFormatSymbols(locale);
        try {
            // Positive and negative are joined with ";" as ICU expects; ICU reports a bad pattern
            // with IllegalArgumentException, which is rethrown with the original string and ICU's
            // message.
            DecimalFormat testFormat = new DecimalFormat(getIntrimFormatString(getPositivePattern(), getNegativePattern()), symbolsByLocale);
            testFormat.format(TEST_DOUBLE);
        } catch (IllegalArgumentException ex) {
            throw new InvalidFormatPatternException(QLSFormattingMessageKeys.GEN_InvalidICUFormat, origFormatString, ex.getMessage());
        }
    }

    private void checkIfUniqueFormat() {
        // A pattern that has both a percent and a currency symbol is rejected.
        if (isPercentFormat() && isCurrencyFormat()) {
            throw new InvalidFormatPatternException(QLSFormattingMessageKeys.GEN_InvalidPercentCurrencyFormat,
                    origFormatString);
        }
    }

    private void setFormatPattern() {
        formatPattern = getIntrimFormatString(getPositivePattern(), getNegativePattern());
    }

    private String getIntrimFormatString(String pPtn, String nPtn) {
        String interimFormatString = pPtn;
        // An empty negative pattern yields the positive one alone: "0.00" stays "0.00", while
        // "0.00" with "(0.00)" gives "0.00;(0.00)".
        if (!nPtn.isEmpty()) interimFormatString += ";" + nPtn;
        return interimFormatString;
    }

    /**
     * Split the original format pattern into sections based on ";"<br>
     * Note: ";;;".split(";") results in a 0 length array.
     */
    private void parseSections() {
        // split drops trailing empty sections, so "0;;" yields one element; processRemainder
        // re-reads the original string to recover them.
        String[] scs = this.origFormatString.split(Pattern.quote(PATTERN_SEPARATOR));
        int len = scs.length;
        // More than four sections is an error; an empty positive pattern is reported after the
        // switch.
        if (len <= 4) {
            setPositivePattern( processEscapeQuote(scs[0]));
            switch (len) {
                case 1:
                    processRemainder(1);
                    break;
                case 2:
                    setNegativePattern(processEscapeQuote(scs[1]));
                    processRemainder(2);
                    break;
                case 3:
                    setNegativePattern(processEscapeQuote(scs[1]));
                    // Zero and null sections are literal text, so escapes are just stripped.
                    // Positive and negative go through processEscapeQuote instead, which quotes
                    // "\%" and turns double quotes into ICU single quotes.
                    setZeroPattern(removeEscapeQuote(scs[2]));
                    break;
                case 4:
                    setNegativePattern(processEscapeQuote(scs[1]));
                    setZeroPattern(removeEscapeQuote(scs[2]));
                    setNullPattern(removeEscapeQuote(scs[3]));
                    break;
            }
            // setPositivePattern ignores blank text, so a blank first section leaves positivePtn
            // "" and is caught here.
            if (getPositivePattern().isEmpty()) {
                throw new InvalidFormatPatternException(QLSFormattingMessageKeys.GEN_InvalidPositivePattern,
                        origFormatString);
            }
        } else {
            throw new InvalidFormatPatternException(QLSFormattingMessageKeys.GEN_InvalidNumberOfSections,
                    origFormatString);
        }
    }

    /**
     * Finds the text after the first (section 1) or second (section 2) ";" in the original string.
     * If the separator is absent, i goes from -1 to 0 and the i > 0 test skips the rest. For
     * "0.00;;", section 1 finds ";" at index 4, so the remainder is ";".
     */
    private void processRemainder(int section) {
        String remainder = null;
        int i = -1;
        if (section == 1) {
            i = origFormatString.indexOf(PATTERN_SEPARATOR);
        } else {
            int k = origFormatString.indexOf(PATTERN_SEPARATOR);
            k++;
            if (k < origFormatString.length()) {
                i = origFormatString.indexOf(PATTERN_SEPARATOR, k);
            }
        }
        i++;
        if (i < origFormatString.length() && i > 0) {
            remainder = origFormatString.substring(i);
            if (!remainder.isEmpty()) {
                checkRemainder(remainder, section);
            }
        }
    }

    private void checkRemainder(String remainder, int section) {
        if (section == 2) {
            // Any text after the second separator, as in "0;(0);;", sets whenZero to "" so zero
            // values display as empty text.
            setZeroPattern("");
            return;
        }
        if (section == 1) {
            // "0;;;" leaves the remainder ";;", so the zero section is set to empty as well.
            if (remainder.startsWith(PATTERN_SEPARATOR + PATTERN_SEPARATOR)) {
                setNegativePattern("");
                setZeroPattern("");
                return;
            }

            if (remainder.equals(PATTERN_SEPARATOR)) {
                setNegativePattern("");
            }
        }
    }

    private void parseCurrencySymbol() {
        // look for currency codes first, then for currency symbols
          String intrimCurrencySymbol =  getCurrencySymbolFromPattern(getPositivePrefix(), getPositiveSuffix(),
                TM1CurrencyValueFormat.getAllI18nCurrencyCodes());
          // Currency codes are searched first, and symbols only if no code matched.
          if (intrimCurrencySymbol.isEmpty())  intrimCurrencySymbol =  getCurrencySymbolFromPattern(getPositivePrefix(), getPositiveSuffix(),
                TM1CurrencyValueFormat.getAllI18nCurrencySymbols());
          // only if the symbol equals to prefix or suffix alone
          if (!intrimCurrencySymbol.isEmpty()) {
              // The match must be the whole trimmed prefix or suffix: with "$" in the set, prefix
              // "$ " is accepted, while "$x" is only logged.
              if (intrimCurrencySymbol.equals(getPositivePrefix().trim())
                      || intrimCurrencySymbol.equals(getPositiveSuffix().trim())) {
                  currencySymbol = intrimCurrencySymbol;
              } else if (logger.isWarnEnabled()) {
                  logger.warn(new StringBuilder().append("Warning: ").append(intrimCurrencySymbol)
                          .append(" could be identified as a currency symbol")
                          .append(" only when it's used as prefix or suffix alone.")
                          .toString(), getClass().getName() + "::parseCurrencySymbol()");
              }
          }
    }
    
    private String getCurrencySymbolFromPattern(String prefix, String suffix, Set<String> currencySymbols) {
        for (String symbol : currencySymbols) {
            // Returns the first entry, in the set's iteration order, that the prefix starts with
            // or the suffix ends with; the same entry at both ends is an error.
            if (prefix.startsWith(symbol)) {
                if (suffix.endsWith(symbol)) {
                    throw new InvalidFormatPatternException(
                            QLSFormattingMessageKeys.GEN_InvalidCurrencySymbol, symbol);
                } 
                return symbol;
            }
            if (suffix.endsWith(symbol)) return symbol;
        }
        return "";
    }

    @Override
    protected void parsePercentSymbol() {
        if (positivePtn.endsWith("%") && "%".equals(getPositiveSuffix().trim())){
            percentSymbol = "%";
            useTrailingPercent = "Y";
        } else if (positivePtn.endsWith("\u2030") && "\u2030".equals(getPositiveSuffix().trim())){
            percentSymbol = "\u2030";
            useTrailingPercent = "Y";
        } else if (positivePtn.startsWith("%") && "%".equals(getPositivePrefix().trim())) {
            percentSymbol = "%";
            useTrailingPercent = "N";
        } else if (positivePtn.startsWith("\u2030") && "\u2030".equals(getPositivePrefix().trim())) {
            percentSymbol = "\u2030";
            useTrailingPercent = "N";
        } 
    }
    
    @Override
    public String getNullPattern(){
        return whenNull;
    }

    private void setNullPattern(String nullPtn) {
        this.whenNull = nullPtn;
    }

    private boolean isNonEmpty(String str) {
        // Strings of only whitespace count as empty.
        return str != null && !str.isEmpty() && !str.trim().isEmpty();
    }

    private void setPositivePattern(String ptn) {
        // Blank input leaves the current value, initially ""; other input is trimmed.
        if (isNonEmpty(ptn)) positivePtn = ptn.trim();
    }

    private void setNegativePattern(String ptn) {
        if (isNonEmpty(ptn)) negativePtn = ptn.trim();
    }

    private void setIfShowNegativeInBracket() {
        if (hasNegativePattern()) {
            // "Y" needs "(" in the negative prefix and ")" in its suffix, as in "(0.00)";
            // otherwise the flag is "N", and it is "D" when there is no negative section.
            if (getNegativePrefix().contains(LEFT_BRACKET) && getNegativeSuffix().contains(RIGHT_BRACKET)) {
                useParentheses = "Y";
            } else {
                useParentheses = "N";
            }
        } else {
            useParentheses = "D";
        }
    }

    @Override
    public boolean isPercentFormat() {
        return !percentSymbol.isEmpty();
    }

    @Override
    public boolean isScientificFormat() {
        // Checks only the positive numeric part, so an "E" in a prefix or suffix does not count.
        return positiveInnerPattern.contains("E");
    }

    @Override
    public boolean isCustom() {
        return true;
    }

    @Override
    public boolean isCurrencyFormat() {
        return !currencySymbol.isEmpty();
    }

    @Override
    public String toString() {
        return "TM1CustomNumericPatternInfo [negativeInnerPattern=" + negativeInnerPattern
                + ", positiveInnerPattern=" + positiveInnerPattern + ", decimalSize=" + decimalSize
                + ", useParentheses=" + useParentheses + ", positivePtn=" + positivePtn + ", negativePtn="
                + negativePtn + ", formatPattern=" + formatPattern + ", origFormatString=" + origFormatString
                + ", currencySymbol=" + currencySymbol + ", percentSymbol=" + percentSymbol + ", whenZero=" + whenZero
                + ", whenNull=" + whenNull + ", positivePrefix=" + positivePrefix + ", positvieSuffix=" + positvieSuffix
                + ", negativePrefix=" + negativePrefix + ", negativeSuffix=" + negativeSuffix + "]";
    }

}
