/*
 * Applies the build-in TM1 options shared by number, currency and percent formats to an ICU
 * DecimalFormat in place: decimal precision first, then the form of negative values, then
 * grouping. Each yes/no option acts only on "Y" or "N", in either case; any other value leaves the
 * locale formatter's default untouched.
 */
package com.ibm.cognos.qls.format.impl.tm1;

import com.ibm.norbevia.qls.format.impl.tm1.pattern.TM1BuildInNumericPatternInfo;
import com.ibm.icu.text.DecimalFormat;

import java.util.regex.Pattern;

public class TM1NumericBuildInFormatHelper {

    /**
     * 
     * Internal method for number, currency, and percentage only
     * 
     * Handles things like Decimal Size, Use Parentheses, Use Group Separator
     */

    public static void processCommonBuildInSections(DecimalFormat format,
            TM1BuildInNumericPatternInfo buildInPatternInfo) {

        setPrecision(format, buildInPatternInfo);
        processNegativePattern(format, buildInPatternInfo);
        processGroupSeparators(format, buildInPatternInfo);

    }

    private static void setPrecision(DecimalFormat format,
            TM1BuildInNumericPatternInfo buildInPatternInfo) {

        // General keeps between 0 and 6 fraction digits, e.g. 1.5 shows as "1.5" and 1/3 as
        // "0.333333". Otherwise the minimum and maximum are both the decimal size, so a size of 2
        // shows 1.5 as "1.50".
        if (buildInPatternInfo.isGeneral()) {
            format.setMaximumFractionDigits(6);
            format.setMinimumFractionDigits(0);
        } else {
            format.setMaximumFractionDigits(buildInPatternInfo
                    .getDecimalSize());

            format.setMinimumFractionDigits(buildInPatternInfo
                    .getDecimalSize());
        }
    }

    private static void processGroupSeparators(DecimalFormat format,
            TM1BuildInNumericPatternInfo buildInPatternInfo) {

        if (buildInPatternInfo.getUsingGroupSeparators().equalsIgnoreCase("Y")) {
            format.setGroupingUsed(true);
        } else if (buildInPatternInfo.getUsingGroupSeparators()
                .equalsIgnoreCase("N")) {
            format.setGroupingUsed(false);
        }
    }

    private static void processNegativePattern(DecimalFormat format,
            TM1BuildInNumericPatternInfo buildInPatternInfo) {

        if (buildInPatternInfo.getUseParentheses().equalsIgnoreCase("Y")) { // add
                                                                            // parentheses
            addBracketInNegativePattern(format);
        } else if (buildInPatternInfo.getUseParentheses().equalsIgnoreCase("N")) {
            removeBracketInNegativePattern(format);
        }
    }

    /**
     * use simple string replace rather than pattern manipulation
     */

    private static void removeBracketInNegativePattern(DecimalFormat format) {

        // Acts only when the negative prefix opens with "("; e.g. prefix "($" and suffix ")"
        // become "-$" and "". The suffix is stripped only when it ends with ")".
        if (format.getNegativePrefix().startsWith("(")) {
            String nPrefix = format.getNegativePrefix().replaceFirst(
                    Pattern.quote("("), "-"); // no escape needed
            format.setNegativePrefix(nPrefix);
            if (format.getNegativeSuffix().endsWith(")")) {
                String nSuffix = format.getNegativeSuffix().replaceAll(
                        Pattern.quote(")"), ""); // needs escape
                format.setNegativeSuffix(nSuffix);
            }
        }

    }

    private static void addBracketInNegativePattern(DecimalFormat format) {

        // Skipped when a bracket is already present, so running it twice does not double the
        // parentheses.
        if (!format.getNegativePrefix().startsWith("(")) {
            // need to escape the "-" parameter i.e. internal method does not
            // use ICU pattern
            String nPrefix = format.getNegativePrefix().replaceAll(
                    Pattern.quote("-"), "");
            format.setNegativePrefix("(" + nPrefix);
            String nSuffix = format.getNegativeSuffix().replaceAll(
                    Pattern.quote("-"), "");
            // Avoids a second ")" when the suffix already closes with one.
            if (!nSuffix.endsWith(")")) {
                nSuffix = nSuffix + ")";
            }
            format.setNegativeSuffix(nSuffix);
        }
    }

}
