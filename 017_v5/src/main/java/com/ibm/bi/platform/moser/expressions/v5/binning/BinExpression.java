/*
 * Builds SQL-like CASE expression strings that assign each row of a numeric query item to a bin
 * number and turn a bin number into a localized label. It also computes the matching bin
 * boundaries and labels in Java from the known minimum and maximum. The constructor derives the
 * qualified identifier and the report-wide min and max expressions. init() then composes width,
 * spill-over and widened-range fragments from them, and every bin-number and label expression
 * reuses those strings, so they must be rebuilt whenever numberOfBins changes. Each call picks one
 * of three layouts: custom boundaries when any customRanges entry is non-null, otherwise an
 * INTEGER layout that widens narrow ranges so each integer gets its own bin, otherwise an even
 * decimal split.
 */
package com.ibm.bi.platform.moser.expressions.v5.binning;

import com.ibm.bi.platform.moser.common.generated.metadata.HighLevelDataType;
import com.ibm.bi.platform.moser.common.generated.metadata.QueryItem;
import com.ibm.bi.platform.moser.common.generated.metadata.QuerySubject;
import com.ibm.bi.platform.moser.expressions.v5.util.BinExpressionUtil;
import com.ibm.bi.platform.moser.expressions.v5.util.ExpressionUtil;
import com.ibm.bi.platform.moser.expressions.v5.util.FormatSymbols;
import com.ibm.bi.platform.moser.expressions.v5.util.MacroUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Given a <code>queryItem</code> and <code>querySubject</code>, generate an expression which
 * returns the bin in which that identifier's query item value lies. The value <code>-1</code> is
 * returned if no such value can be computed.
 */
public class BinExpression {

    private final QuerySubject querySubject;
    private final QueryItem queryItem;
    /**
     * Qualified name used in every generated expression: the querySubject identifier, a dot, then
     * the query item identifier, or the item identifier alone when there is no parent.
     */
    private final String identifier;
    /**
     * Not final because updateNumberOfBins replaces it; it is embedded in the init() strings, so
     * any change must be followed by init().
     */
    private int numberOfBins;
    private int maxDecimalPlaces;
    private final double minValue;
    private final double maxValue;
    /**
     * Indexed by bin number: 0 is the null bin and 1..numberOfBins are the real bins. A non-null
     * list is read up to index numberOfBins and so needs numberOfBins + 1 entries; null entries
     * fall back to computed labels.
     */
    private List<String> customLabels;
    /**
     * Bin boundaries as expression text, indexed 0..numberOfBins, so bin i spans from entry i - 1
     * up to entry i; a null first or last entry leaves that side open. The list counts as custom
     * only when at least one entry is non-null.
     */
    private List<String> customRanges;
    /**
     * Template texts read by index: 0 is the null bin, 1 the low bin and 3 the high bin (each with
     * one %1 placeholder), and 2 the middle bin (with %1 and %2).
     */
    private final List<String> defaultLabels;
    private boolean generateNullBin = false;
    private final String expressionLocale;
    /**
     * minForReport and maxForReport are expression strings that ExpressionUtil builds from
     * identifier, and the generated expressions use them. minValue and maxValue feed only the
     * Java-side getRanges, getLabels and custom boundary fill-in.
     */
    private final String minForReport;
    private final String maxForReport;

    // values computed in init()
    private String binWidth;
    /**
     * Condition text that selects the widened integer layout; the bin-number CASE and every
     * integer label bound share it, so both agree on which layout applies.
     */
    private String integerCheck;
    private String spillOver;
    /**
     * virtualMinValue and virtualMaxValue widen the report range by the spill-over on each side
     * (floor below, ceiling above), so the widened span equals numberOfBins; see the example at
     * spillOver().
     */
    private String virtualMinValue;
    private String virtualMaxValue;

    /**
     * @param querySubject The parent querySubject object from the Metadata. Can be null if the
     *        query item has no parent, i.e. is a calculation.
     * @param queryItem The queryItem object from the Metadata.
     * @param numberOfBins Number of buckets to divide the data into.
     * @param maxDecimalPlaces The maximum decimal places for both the raw data and labels
     * @param minValue The smallest value in the field queryItem.
     * @param maxValue The largest value in the field queryItem.
     * @param customLabels a list of custom label names - 1st element is the null bin's name. Can
     *        be null. Individual elements can be null.
     * @param customRange a list of strings which define how to bin the raw data. Elements can be
     *        null. Values must be an ascending list of bin boundaries.
     * @param defaultLabels a list of default labels to use when customLabels = null.
     * @param generateNullBin boolean. if true, generate a null bin label. If false, generate no
     *        null bin.
     */
    public BinExpression(final QuerySubject querySubject, final QueryItem queryItem,
            final int numberOfBins, final int maxDecimalPlaces, final double minValue,
            final double maxValue, final List<String> customLabels,
            final List<String> customRange, final List<String> defaultLabels,
            final boolean generateNullBin, final String expressionLocale) {
        this.querySubject = querySubject;
        this.queryItem = queryItem;
        this.identifier = (querySubject == null)
                ? queryItem.getIdentifier()
                : querySubject.getIdentifier() + "." + queryItem.getIdentifier();
        this.numberOfBins = numberOfBins;
        this.maxDecimalPlaces = maxDecimalPlaces;
        this.minValue = minValue;
        this.maxValue = maxValue;
        this.customLabels = customLabels;
        this.customRanges = customRange;
        this.defaultLabels = defaultLabels;
        this.generateNullBin = generateNullBin;
        this.expressionLocale = expressionLocale;

        this.minForReport = ExpressionUtil.minimumForReport(this.identifier);
        this.maxForReport = ExpressionUtil.maximumForReport(this.identifier);
        init();
    }

    /**
     * Order matters: virtualMinValue() and virtualMaxValue() read the spillOver field, so
     * spillOver must be assigned before them; integerCheck and binWidth depend only on the report
     * bounds and numberOfBins.
     */
    private void init() {
        integerCheck = integerCheck();
        binWidth = binWidth();
        spillOver = spillOver();
        virtualMinValue = virtualMinValue();
        virtualMaxValue = virtualMaxValue();
    }

    // max - min < numberOfBins
    private String integerCheck() {
        // For example, min 3, max 5 and 5 bins gives 5 - 3 < 5, which is true, so the integer
        // paths switch to one bin per integer over the widened range.
        StringBuilder condition = new StringBuilder(this.maxForReport);
        condition.append(" - ").append(this.minForReport);
        condition.append(" < ").append(this.numberOfBins);
        return condition.toString();
    }

    /**
     * Even width of one bin over the report range; for example, min 0, max 10 and 4 bins gives
     * 2.5.
     */
    private String binWidth() {
        StringBuilder result = new StringBuilder("( ").append(this.maxForReport);
        result.append(" - ").append(this.minForReport);
        result.append(" ) / ").append(this.numberOfBins);
        return result.toString();
    }

    /**
     * With min 3, max 5 and 5 bins the spill-over is 1.5, so this yields 3 - floor(1.5) = 2.
     */
    private String virtualMinValue() {
        StringBuilder expression = new StringBuilder(this.minForReport);
        expression.append(" - ").append(ExpressionUtil.floor(spillOver));
        return expression.toString();
    }

    /**
     * With the same numbers this yields 5 + ceil(1.5) = 7, so the widened range 2..7 is exactly 5
     * wide and each bin holds one integer.
     */
    private String virtualMaxValue() {
        StringBuilder expression = new StringBuilder(this.maxForReport);
        expression.append(" + ").append(ExpressionUtil.ceil(spillOver));
        return expression.toString();
    }

    /**
     * Half of the shortfall between the bin count and the data span, e.g. (5 - 5 + 3) / 2 = 1.5
     * for min 3, max 5 and 5 bins. It only affects results when integerCheck holds, because every
     * use of the virtual bounds sits behind that condition.
     */
    private String spillOver() {
        StringBuilder expression = new StringBuilder("( ").append(this.numberOfBins);
        expression.append(" - ").append(this.maxForReport);
        expression.append(" + ").append(this.minForReport);
        expression.append(" ) / 2");
        return expression.toString();
    }

    /**
     * Rerun the init method with a new number of bins - and therefore reset all key bucketing
     * values.
     * @param numberOfBins a number of bins; assumed >= 2.
     */
    public void updateNumberOfBins(int numberOfBins) {
        // Custom labels and ranges are dropped because both lists are indexed by bin number and
        // their length depends on the old count; init() then rebuilds every string that embeds
        // numberOfBins.
        this.numberOfBins = numberOfBins;
        this.customLabels = null;
        this.customRanges = null;
        init();
    }

    /**
     * Update maxDecimalPlaces.
     */
    public void updateMaxDecimalPlaces(int maxDecimalPlaces) {
        // Needs no init(): decimal places are read only when casts are built and when Java-side
        // values are formatted.
        this.maxDecimalPlaces = maxDecimalPlaces;
    }

    /**
     * Update customLabels.
     */
    public void updateCustomLabels(List<String> customLabels) {
        // Takes effect on the next label call; a non-null list must still have numberOfBins + 1
        // entries.
        this.customLabels = customLabels;
    }

    /**
     * Update customRanges.
     */
    public void updateCustomRanges(List<String> customRanges) {
        // No init() is needed because the init() strings do not depend on ranges; a non-null list
        // needs numberOfBins + 1 entries, as index numberOfBins is read.
        this.customRanges = customRanges;
    }

    /**
     * Update generateNullBin.
     */
    public void updateGenerateNullBin(boolean generateNullBin) {
        // Only getLabelExpression reads this flag; getLabels always includes the null-bin label.
        this.generateNullBin = generateNullBin;
    }

    /**
     * This expression reports the bin a record's variable lies in. This can be null, -1, 1, 2..,
     * numberOfBins
     * @return an sql-like expression.
     */
    public String getBinNumberExpression() {

        // Custom boundaries take priority over the data type, so an INTEGER item with custom
        // ranges is binned purely by those boundaries.
        if (isCustomRanges()) {
            return getBinNumberExpressionCustomRanges();
        }

        // INTEGER case
        if (HighLevelDataType.INTEGER.equals(this.queryItem.getHighlevelDatatype())) {
            // Integers get an extra branch that widens a narrow range so that neighbouring
            // integers do not share a bin.
            return getBinNumberExpressionInteger();
        }

        // NUMBER case
        return getBinNumberExpressionDecimal();
    }

    /**
     * A list whose entries are all null counts as no custom ranges, so the computed layout is
     * used.
     */
    private boolean isCustomRanges() {
        if (this.customRanges == null) {
            return false;
        }
        for (String customRange : this.customRanges) {
            if (customRange != null) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns a label associated with each bin, appropriate to a query data source.
     * <code>binIdentifier</code> is left unchanged that is, a function or bin number to be passed
     * in to the expression.
     */
    public String getLabelExpression(String binIdentifier) {

        // Custom ranges build their own label CASE with one WHEN per middle bin, each holding
        // either a custom label or the bounds taken from the ranges.
        if (isCustomRanges()) {
            return getLabelCustomRanges(binIdentifier);
        }

        // Counts bins 2..numberOfBins-1 that have their own label; when all numberOfBins - 2
        // middle bins are labelled, the generic middle clause is left out.
        int countExtraCustomLabels = countExtraCustomLabels();

        List<String> expressions = new ArrayList<String>();

        expressions.add(whenThenBinLow(binIdentifier));
        // The specific bin-number clauses go before the generic middle range clause, so a CASE
        // that tests its WHEN clauses in order picks the custom label for those bins.
        if (countExtraCustomLabels > 0) {
            whenThenCustomBins(binIdentifier, expressions);
        }
        // For example, 5 bins have 3 middle bins; with 3 custom labels the generic clause could
        // never be reached, so it is skipped.
        if (countExtraCustomLabels < numberOfBins - 2) {
            expressions.add(whenThenBinMiddle(binIdentifier));
        }
        expressions.add(whenThenBinHigh(binIdentifier));
        // Bin -1 is labelled with the row's own value, since -1 comes from a zero-width range or
        // from a value outside the custom boundaries.
        expressions.add(whenThenBinEdge(binIdentifier));

        if (generateNullBin) {
            String binNullLabel = (customLabels != null && customLabels.get(0) != null)
                    ? customLabels.get(0)
                    : null;

            // A custom null-bin label is used as a literal; otherwise the localized null-bin
            // resource text is wrapped as a macro.
            binNullLabel = (binNullLabel == null)
                    ? MacroUtil.macro(MacroUtil.macroAsString(binNull(expressionLocale)))
                    : ExpressionUtil.getLiteral(binNullLabel);

            expressions.add(ExpressionUtil.elseExp(binNullLabel));
        }

        return ExpressionUtil.assembleCase(toArray(expressions));
    }

    private String getLabelCustomRanges(String binIdentifier) {
        List<String> expressions = new ArrayList<String>();

        // Unlike the computed layout, every middle bin gets its own WHEN, because custom
        // boundaries differ from bin to bin.
        expressions.add(whenThenBinLow(binIdentifier));
        // Middle bins are 2..numberOfBins-1; bins 1 and numberOfBins are handled by the low and
        // high clauses, which also read customRanges.
        for (int i = 2; i < numberOfBins; ++i) {
            expressions.add(whenThenBinMiddleCustomRanges(binIdentifier, i));
        }
        expressions.add(whenThenBinHigh(binIdentifier));
        expressions.add(whenThenBinEdge(binIdentifier));

        if (generateNullBin) {
            String binNullLabel = (customLabels != null && customLabels.get(0) != null)
                    ? customLabels.get(0)
                    : null;

            binNullLabel = (binNullLabel == null)
                    ? MacroUtil.macro(MacroUtil.macroAsString(binNull(expressionLocale)))
                    : ExpressionUtil.getLiteral(binNullLabel);

            expressions.add(ExpressionUtil.elseExp(binNullLabel));
        }

        return ExpressionUtil.assembleCase(toArray(expressions));
    }

    /**
     * Only middle bin numbers are counted, so labels at index 0, 1 and numberOfBins do not affect
     * the result.
     */
    private int countExtraCustomLabels() {
        if (this.customLabels == null) {
            return 0;
        }
        int result = 0;
        for (int i = 2; i < this.numberOfBins; ++i) {
            if (this.customLabels.get(i) != null) {
                ++result;
            }
        }
        return result;
    }

    /**
     * Add WHEN THEN evaluations for the extra custom labels.
     */
    private void whenThenCustomBins(final String binIdentifier, List<String> expressions) {
        // Emits a WHEN only for bins that have a custom label; the others fall through to the
        // generic middle clause.
        for (int binNumber = 2; binNumber < this.numberOfBins; ++binNumber) {
            String customLabel = this.customLabels.get(binNumber);
            if (customLabel != null) {
                expressions.add(whenThenBinCustom(binIdentifier, binNumber, customLabel));
            }
        }
    }

    /**
     * Pairs the condition binIdentifier = binNumber with the custom label passed through
     * getLiteral.
     */
    private static String whenThenBinCustom(String binIdentifier, int binNumber,
            String customLabel) {
        StringBuilder condition = new StringBuilder(binIdentifier).append(" = ")
                .append(binNumber);
        return ExpressionUtil.whenThen(condition.toString(), ExpressionUtil.getLiteral(customLabel));
    }

    /**
     * Covers every middle bin at once: the label bounds are expressions in binIdentifier, so this
     * one clause computes each bin's own low and high values.
     */
    private String whenThenBinMiddle(final String binIdentifier) {
        StringBuilder condition = new StringBuilder(binIdentifier);
        condition.append(" > 1 and ");
        condition.append(binIdentifier);
        condition.append(" < ").append(this.numberOfBins);

        // Each bound expression goes through injectMacro before thenBinMiddle makes it a literal
        // and substitutes it into the localized template.
        String binLow = binMiddleLowCalc(binIdentifier);
        binLow = MacroUtil.injectMacro(binLow);
        String binHigh = binMiddleHighCalc(binIdentifier);
        binHigh = MacroUtil.injectMacro(binHigh);

        return ExpressionUtil.whenThen(condition.toString(), thenBinMiddle(binLow, binHigh));
    }

    /**
     * Bin n spans customRanges[n - 1] to customRanges[n]; a custom label for n takes precedence
     * over the bounds.
     */
    private String whenThenBinMiddleCustomRanges(final String binIdentifier, final int binNumber) {
        StringBuilder condition = new StringBuilder(binIdentifier);
        condition.append(" = ").append(binNumber);

        String thenValue;
        if (this.customLabels != null && this.customLabels.get(binNumber) != null) {
            thenValue = ExpressionUtil.getLiteral(this.customLabels.get(binNumber));
        } else {
            // Boundaries are used as written, without the decimal and varchar casts applied to
            // computed bounds, and either may be null for an open side.
            String binLow = this.customRanges.get(binNumber - 1); // no cast
            String binHigh = this.customRanges.get(binNumber); // no cast

            thenValue = thenBinMiddle(binLow, binHigh);
        }

        return ExpressionUtil.whenThen(condition.toString(), thenValue);
    }

    /**
     * Fills the localized template and wraps the result with macroAsString and macro. A missing
     * low bound uses the low-bin template with the high bound as %1, and a missing high bound uses
     * the high-bin template with the low bound. Otherwise the middle template gets %1 = low and %2
     * = high.
     */
    private String thenBinMiddle(String binLow, String binHigh) {
        String thenValue;
        if (binLow == null) {
            thenValue = MacroUtil.substitute(ExpressionUtil.getLiteral("%1"), ExpressionUtil.getLiteral(binHigh),
                    binLow(expressionLocale), expressionLocale);
            thenValue = MacroUtil.macroAsString(thenValue);
            return MacroUtil.macro(thenValue);
        }
        if (binHigh == null) {
            thenValue = MacroUtil.substitute(ExpressionUtil.getLiteral("%1"), ExpressionUtil.getLiteral(binLow),
                    binHigh(expressionLocale), expressionLocale);
            thenValue = MacroUtil.macroAsString(thenValue);
            return MacroUtil.macro(thenValue);
        }
        thenValue = MacroUtil.substitute(ExpressionUtil.getLiteral("%1"), ExpressionUtil.getLiteral(binLow),
                binMiddle(expressionLocale), expressionLocale);
        // The second substitution works on the output of the first, so both placeholders end up
        // filled in one string.
        thenValue = MacroUtil.substitute(ExpressionUtil.getLiteral("%2"), ExpressionUtil.getLiteral(binHigh),
                thenValue, expressionLocale);
        thenValue = MacroUtil.macroAsString(thenValue);
        return MacroUtil.macro(thenValue);
    }

    /**
     * The lower edge of bin b in the decimal layout is min + (b - 1) * width; for example, bin 2
     * of 0..10 in 4 bins starts at 2.5.
     */
    private String binMiddleLowCalc(final String binIdentifier) {
        // INTEGER case
        if (HighLevelDataType.INTEGER.equals(this.queryItem.getHighlevelDatatype())) {
            return binMiddleLowCalcInteger(binIdentifier);
        }

        // NUMBER case: minForReport + ( binIdentifier - 1 ) * binWidth
        StringBuilder bucketStart = new StringBuilder(this.minForReport);
        bucketStart.append(" + ( ").append(binIdentifier).append(" - 1 ) * ")
                .append(this.binWidth);
        return castToDecimalThenVarchar(bucketStart.toString());
    }

    /**
     * When integerCheck holds, bin b starts at b + virtualMin - 1, so bin 2 with virtualMin 2
     * starts at 3. Otherwise the decimal formula applies, and the result is later rounded up by
     * ceil.
     */
    private String binMiddleLowCalcInteger(final String binIdentifier) {
        // max - min < numberOfBins
        // ==>
        // binIdentifier + virtualMinValue - 1
        StringBuilder bucketStartInteger = new StringBuilder(binIdentifier);
        bucketStartInteger.append(" + ").append(this.virtualMinValue);
        bucketStartInteger.append(" - 1");

        // minForReport + ( binIdentifier - 1 ) * binWidth
        StringBuilder bucketStart = new StringBuilder(this.minForReport);
        bucketStart.append(" + ( ").append(binIdentifier).append(" - 1 ) * ")
                .append(this.binWidth);

        // The choice is made inside the generated expression, not in Java, because integerCheck
        // depends on the report-wide min and max.
        String inlineIf = ExpressionUtil.inlineIfThenElse(this.integerCheck, bucketStartInteger.toString(),
                bucketStart.toString());

        return castToDecimalThenVarchar(inlineIf);
    }

    /**
     * The upper edge of bin b is min + b * width; for example, bin 2 of 0..10 in 4 bins ends at 5.
     */
    private String binMiddleHighCalc(final String binIdentifier) {
        // INTEGER case
        if (HighLevelDataType.INTEGER.equals(this.queryItem.getHighlevelDatatype())) {
            return binMiddleHighCalcInteger(binIdentifier);
        }

        // NUMBER case: minForReport + binIdentifier * binWidth
        StringBuilder bucketEnd = new StringBuilder(this.minForReport);
        bucketEnd.append(" + ").append(binIdentifier).append(" * ").append(this.binWidth);
        return castToDecimalThenVarchar(bucketEnd.toString());
    }

    /**
     * In the widened layout bin b ends at b + virtualMin, so bin 2 with virtualMin 2 ends at 4,
     * one above its start.
     */
    private String binMiddleHighCalcInteger(final String binIdentifier) {
        // max - min < numberOfBins
        // ==>
        // binIdentifier + virtualMinValue
        StringBuilder bucketEndInteger = new StringBuilder(binIdentifier);
        bucketEndInteger.append(" + ").append(this.virtualMinValue);

        // minForReport + binIdentifier * binWidth
        StringBuilder bucketEnd = new StringBuilder(this.minForReport);
        bucketEnd.append(" + ").append(binIdentifier).append(" * ").append(this.binWidth);

        String inlineIf = ExpressionUtil.inlineIfThenElse(this.integerCheck, bucketEndInteger.toString(),
                bucketEnd.toString());

        return castToDecimalThenVarchar(inlineIf);
    }

    /**
     * The bin 1 label tries a custom label first, then custom boundaries 0 and 1, and otherwise
     * puts the computed upper edge of bin 1 into the low-bin template.
     */
    private String whenThenBinLow(final String binIdentifier) {
        StringBuilder condition = new StringBuilder(binIdentifier);
        condition.append(" = 1");

        String thenValue;
        // customLabels index 1 is bin 1, because index 0 is the null bin.
        if (this.customLabels != null && this.customLabels.get(1) != null) {
            thenValue = ExpressionUtil.getLiteral(this.customLabels.get(1));
        } else if (isCustomRanges()) {
            String binLow = this.customRanges.get(0); // no cast
            String binHigh = this.customRanges.get(1); // no cast

            thenValue = thenBinMiddle(binLow, binHigh);
        } else {
            // Only the upper edge of bin 1 is computed; it fills the low-bin template's single
            // placeholder.
            String binLow = binLowCalc();
            binLow = MacroUtil.injectMacro(binLow);

            thenValue = MacroUtil.substitute(ExpressionUtil.getLiteral("%1"), ExpressionUtil.getLiteral(binLow),
                    binLow(expressionLocale), expressionLocale);
            thenValue = MacroUtil.macroAsString(thenValue);
            thenValue = MacroUtil.macro(thenValue);
        }

        return ExpressionUtil.whenThen(condition.toString(), thenValue);
    }

    /**
     * The upper edge of bin 1 is min + width, e.g. 2.5 for 0..10 in 4 bins.
     */
    private String binLowCalc() {
        // INTEGER case
        if (HighLevelDataType.INTEGER.equals(this.queryItem.getHighlevelDatatype())) {
            return binLowCalcInteger();
        }

        // NUMBER case
        StringBuilder binLow = new StringBuilder(this.minForReport);
        binLow.append(" + ").append(this.binWidth);
        return castToDecimalThenVarchar(binLow.toString());
    }

    /**
     * In the widened layout the edge is virtualMin + 1, e.g. 3 for virtualMin 2, which matches the
     * second value of rawIntegerBinLimits.
     */
    private String binLowCalcInteger() {
        // max - min < numberOfBins
        // ==>
        // virtualMinValue + 1
        StringBuilder binLowInteger = new StringBuilder(this.virtualMinValue);
        binLowInteger.append(" + 1");

        // minForReport + binWidth
        StringBuilder binLow = new StringBuilder(this.minForReport);
        binLow.append(" + ").append(this.binWidth);

        String inlineIf = ExpressionUtil.inlineIfThenElse(this.integerCheck, binLowInteger.toString(),
                binLow.toString());

        return castToDecimalThenVarchar(inlineIf);
    }

    /**
     * The label for bin numberOfBins mirrors the low bin: a custom label, then the last two custom
     * boundaries, otherwise the computed lower edge of the last bin in the high-bin template.
     */
    private String whenThenBinHigh(final String binIdentifier) {
        StringBuilder condition = new StringBuilder(binIdentifier);
        condition.append(" = ").append(this.numberOfBins);

        String thenValue;
        if (this.customLabels != null && this.customLabels.get(this.numberOfBins) != null) {
            thenValue = ExpressionUtil.getLiteral(this.customLabels.get(this.numberOfBins));
        } else if (isCustomRanges()) {
            String binLow = this.customRanges.get(this.numberOfBins - 1); // no cast
            String binHigh = this.customRanges.get(this.numberOfBins); // no cast

            thenValue = thenBinMiddle(binLow, binHigh);
        } else {
            String binHigh = binHighCalc();
            binHigh = MacroUtil.injectMacro(binHigh);

            thenValue = MacroUtil.substitute(ExpressionUtil.getLiteral("%1"), ExpressionUtil.getLiteral(binHigh),
                    binHigh(expressionLocale), expressionLocale);
            thenValue = MacroUtil.macroAsString(thenValue);
            thenValue = MacroUtil.macro(thenValue);
        }

        return ExpressionUtil.whenThen(condition.toString(), thenValue);
    }

    /**
     * The lower edge of the last bin is min + (n - 1) * width, e.g. 7.5 for 0..10 in 4 bins.
     */
    private String binHighCalc() {
        // INTEGER case
        if (HighLevelDataType.INTEGER.equals(this.queryItem.getHighlevelDatatype())) {
            return binHighCalcInteger();
        }

        // NUMBER case: minForReport + ( numberOfBins - 1 ) * binWidth
        StringBuilder binHigh = new StringBuilder(this.minForReport);
        binHigh.append(" + ").append(this.numberOfBins - 1).append(" * ").append(this.binWidth);
        return castToDecimalThenVarchar(binHigh.toString());
    }

    /**
     * In the widened layout the edge is virtualMax - 1, e.g. 6 for virtualMax 7, which matches the
     * second-last value of rawIntegerBinLimits.
     */
    private String binHighCalcInteger() {
        // max - min < numberOfBins
        // ==>
        // virtualMaxValue - 1
        StringBuilder binHighInteger = new StringBuilder(this.virtualMaxValue);
        binHighInteger.append(" - 1");

        // minForReport + ( numberOfBins - 1 ) * binWidth
        StringBuilder binHigh = new StringBuilder(this.minForReport);
        binHigh.append(" + ").append(this.numberOfBins - 1).append(" * ").append(this.binWidth);

        String inlineIf = ExpressionUtil.inlineIfThenElse(this.integerCheck, binHighInteger.toString(),
                binHigh.toString());

        return castToDecimalThenVarchar(inlineIf);
    }

    /**
     * Bin -1 has no range, so its label is the row's own value.
     */
    private String whenThenBinEdge(final String binIdentifier) {
        StringBuilder condition = new StringBuilder(binIdentifier).append(" = -1");
        // the raw value is cast without applying ceil
        return ExpressionUtil.whenThen(condition.toString(), castToDecimalThenVarchar(this.identifier, false));
    }

    private String castToDecimalThenVarchar(String expr) {
        return castToDecimalThenVarchar(expr, true);
    }

    /**
     * Turns a numeric expression into label text: integers get 0 decimal places and other types
     * get maxDecimalPlaces, with precision 18, followed by a varchar(20) cast.
     */
    private String castToDecimalThenVarchar(String expr, boolean applyCeil) {
        String result = expr;

        // Integer values are rounded up before casting.
        if (applyCeil && HighLevelDataType.INTEGER.equals(this.queryItem.getHighlevelDatatype())) {
            // Computed integer bounds such as min + width can be fractional, so they are rounded
            // up to whole numbers; whenThenBinEdge passes false so that the raw value is shown as
            // it is.
            result = ExpressionUtil.ceil(result);
        }

        int decimalPlaces = HighLevelDataType.INTEGER.equals(this.queryItem.getHighlevelDatatype())
                ? 0 : this.maxDecimalPlaces;

        StringBuilder decimal = new StringBuilder("decimal(18");
        // The argument separator inside decimal(...) is looked up for expressionLocale rather than
        // fixed.
        decimal.append(FormatSymbols.getListSeparator(expressionLocale));
        decimal.append(" ").append(decimalPlaces).append(")");
        result = ExpressionUtil.cast(result, decimal.toString(), expressionLocale);
        return ExpressionUtil.cast(result, "varchar(20)", expressionLocale);
    }

    /**
     * Get a list of formatted strings which represent the value ranges making up the bins. This can
     * contain one or more of the following elements: the minimum number of the first (lowest) bin;
     * zero or more interim elements, each the boundary between a pair of bins; the maximum number
     * of the last bin.
     */
    public List<String> getRanges() {
        // Uses the same integer/decimal choice as the expressions, so the Java-side limits line up
        // with the generated bounds.
        boolean isInteger = HighLevelDataType.INTEGER.equals(this.queryItem.getHighlevelDatatype());

        if (isCustomRanges()) {
            return getCustomRanges(isInteger);
        }

        // Both lists hold numberOfBins + 1 limits, from the lowest bound to the highest.
        List<Double> rawRanges = isInteger ? rawIntegerBinLimits() : rawBinLimits();
        List<String> ranges = new ArrayList<String>();
        for (Double rawRange : rawRanges) {
            // Limits are formatted with 0 places for integers and maxDecimalPlaces otherwise,
            // matching the casts in the expressions.
            ranges.add(BinExpressionUtil.formatDouble(rawRange,
                    isInteger ? 0 : this.maxDecimalPlaces));
        }
        return ranges;
    }

    /**
     * Handle the case where <code>customRanges</code> has been set. A customRanges is an ascending
     * list of bin boundaries. A null first or last element is replaced by a computed boundary.
     */
    private List<String> getCustomRanges(boolean isInteger) {
        // Builds a new list so that the fill-in below does not change customRanges itself.
        List<String> result = new ArrayList<String>();
        result.addAll(this.customRanges);

        // Only the outer boundaries are filled; interior nulls stay null, and createBinMiddleLabel
        // treats them as open sides.
        if (result.get(0) == null) {
            String binLow = getCustomLowRange(isInteger);
            result.set(0, binLow);
        }

        if (result.get(this.numberOfBins) == null) {
            String binHigh = getCustomHighRange(isInteger);
            result.set(this.numberOfBins, binHigh);
        }

        return result;
    }

    /**
     * @return a value based on customRanges[1] and customRanges[2], only when customRange[0] = null.
     */
    private String getCustomLowRange(boolean isInteger) {
        // Reads entries 1 and 2, so customRanges[1] must be non-null and parse as a number; a null
        // entry 2 falls back to maxValue.
        String secondRange = this.customRanges.get(2); // no cast.

        double binLow = Double.parseDouble(this.customRanges.get(1));
        double binHigh = (secondRange == null) ? this.maxValue : Double.parseDouble(secondRange);
        // If the data starts below the first boundary, minValue is used; otherwise the first bin
        // gets the same width as the second. For example, boundaries 10 and 20 with minValue 12
        // give 10 - 20 + 10 = 0, while minValue 5 gives 5.
        double newBinLow = (binLow > this.minValue)
                ? this.minValue
                : binLow - binHigh + binLow;
        return BinExpressionUtil.formatDouble(newBinLow, isInteger ? 0 : this.maxDecimalPlaces);
    }

    /**
     * @return a value based on customRanges[numberOfBins-2] and customRanges[numberOfBins-1], only
     *         when customRange[numberOfBins] = null.
     */
    private String getCustomHighRange(boolean isInteger) {
        // Reads entries numberOfBins - 2 and numberOfBins - 1; the latter must be non-null and
        // numeric, and a null entry before it falls back to minValue.
        String nextToLast = this.customRanges.get(this.numberOfBins - 2); // no cast.

        double binLow = (nextToLast == null)
                ? this.minValue
                : Double.parseDouble(nextToLast);
        double binHigh = Double.parseDouble(this.customRanges.get(this.numberOfBins - 1));
        // If the data ends above the last boundary, maxValue is used; otherwise the last bin
        // copies the width of the one before. For example, boundaries 10 and 20 with maxValue 18
        // give 20 + 20 - 10 = 30, while maxValue 25 gives 25.
        double newBinHigh = (binHigh < this.maxValue)
                ? this.maxValue
                : binHigh + binHigh - binLow;

        return BinExpressionUtil.formatDouble(newBinHigh, isInteger ? 0 : this.maxDecimalPlaces);
    }

    /**
     * Get a list of formatted strings which represent the bin labels.
     */
    public List<String> getLabels() {
        // Returns numberOfBins + 1 labels in customLabels order: the null bin first, then bins
        // 1..numberOfBins.
        boolean isInteger = HighLevelDataType.INTEGER.equals(this.queryItem.getHighlevelDatatype());

        // Labels for null bin + main bins.
        List<String> result = new ArrayList<String>();

        // First label is always for null bin
        result.add(createBinNullLabel());

        // Create bin low/middle/high labels.
        if (isCustomRanges() || this.minValue != this.maxValue) {
            // Limits at index b - 1 and b bound bin b, which the create*Label methods rely on.
            List<String> binLimits = getRanges();

            for (int binNumber = 1; binNumber <= this.numberOfBins; ++binNumber) {
                if (binNumber == 1) {
                    result.add(createBinLowLabel(binLimits));
                } else if (binNumber == this.numberOfBins) {
                    result.add(createBinHighLabel(binLimits));
                } else {
                    result.add(createBinMiddleLabel(binLimits, binNumber));
                }
            }
            
            // Create all labels with minValue when minValue = maxValue.
        } else {
            // With a single distinct value every computed limit would equal minValue, so each bin
            // shows that value unless it has a custom label.
            String formattedMinValue = BinExpressionUtil.formatDouble(this.minValue, isInteger ? 0 : this.maxDecimalPlaces);
            
            for (int binNumber = 1; binNumber <= this.numberOfBins; ++binNumber) {
                String lowLabel = (this.customLabels != null && this.customLabels.get(binNumber) != null)
                        ? this.customLabels.get(binNumber)
                        : formattedMinValue;
                        
                result.add(lowLabel);
            }
        }

        return result;
    }

    /**
     * Used by getLabels regardless of generateNullBin.
     */
    private String createBinNullLabel() {
        return (this.customLabels != null && this.customLabels.get(0) != null)
                ? this.customLabels.get(0)
                : this.defaultLabels.get(0);
    }

    /**
     * A non-null customRanges[0] means bin 1 is bounded on both sides, so it is labelled like a
     * middle bin.
     */
    private String createBinLowLabel(final List<String> binLimits) {
        if (this.customLabels != null && this.customLabels.get(1) != null) {
            return this.customLabels.get(1);
        }
        if (this.customRanges != null && this.customRanges.get(0) != null) {
            return createBinMiddleLabel(binLimits, 1);
        }
        // Otherwise limit 1, the upper edge of bin 1, fills the low-bin template.
        String result = this.defaultLabels.get(1);
        result = result.replace("%1", binLimits.get(1));
        return result;
    }

    /**
     * A non-null last custom boundary bounds the top bin on both sides, so it is labelled like a
     * middle bin. Otherwise limit numberOfBins - 1, the lower edge of the last bin, fills the
     * high-bin template.
     */
    private String createBinHighLabel(final List<String> binLimits) {
        if (this.customLabels != null && this.customLabels.get(this.numberOfBins) != null) {
            return this.customLabels.get(this.numberOfBins);
        }
        if (this.customRanges != null && this.customRanges.get(this.numberOfBins) != null) {
            return createBinMiddleLabel(binLimits, this.numberOfBins);
        }
        String result = this.defaultLabels.get(3);
        result = result.replace("%1", binLimits.get(this.numberOfBins - 1));
        return result;
    }

    /**
     * Bin b spans limits b - 1 and b; for example, limits 0, 2.5 and 5 give bin 2 the middle
     * template with %1 = 2.5 and %2 = 5.
     */
    private String createBinMiddleLabel(final List<String> binLimits, final int binNumber) {
        if (this.customLabels != null && this.customLabels.get(binNumber) != null) {
            return this.customLabels.get(binNumber);
        }
        String low = binLimits.get(binNumber - 1);
        String high = binLimits.get(binNumber);
        // A null lower or upper limit gives an open-ended low or high label, as in thenBinMiddle.
        if (low == null || high == null) {
            String openResult = (low == null) ? this.defaultLabels.get(1) : this.defaultLabels.get(3);
            String limit = (low == null) ? high : low;
            // When both limits are null, the low-bin template is returned with its placeholder
            // unfilled.
            return (limit == null) ? openResult : openResult.replace("%1", limit);
        }
        String result = this.defaultLabels.get(2);
        result = result.replace("%1", low);
        result = result.replace("%2", high);
        return result;
    }

    /**
     * Get a list of resources needed to create the expresions.
     */
    public static List<String> getResources() {
        // Resource keys in template order (null, low, middle, high), the same keys the private
        // helpers look up when building localized labels.
        List<String> result = new ArrayList<String>();

        result.add(resourceBinNull());
        result.add(resourceBinLow());
        result.add(resourceBinMiddle());
        result.add(resourceBinHigh());

        return result;
    }

    /**
     * CASE order matters: null comes first, then min = max maps to -1 before the integer check,
     * which would also hold when the span is 0.
     */
    private String getBinNumberExpressionInteger() {
        String[] expressions = new String[5];

        expressions[0] = whenNull();
        expressions[1] = whenMinEqualMax();
        expressions[2] = whenIntegerRangeTooSmall(); // max - min < numberOfBins
        expressions[3] = whenValueEqualMax();
        expressions[4] = elseWidthBucket();

        return ExpressionUtil.assembleCase(expressions);
    }

    private String whenNull() {
        return ExpressionUtil.whenThen(ExpressionUtil.isNull(this.identifier), "null");
    }

    private String whenIntegerRangeTooSmall() {
        return ExpressionUtil.whenThen(this.integerCheck, binNumberThen());
    }

    /**
     * Nested CASE for narrow integer ranges that buckets over the widened range
     * virtualMin..virtualMax, which is numberOfBins wide, so each integer maps to one bin. With
     * min 3, max 5 and 5 bins, the value 4 gives floor((4 - 2) * 5 / 5) + 1 = 3 under standard
     * width_bucket.
     */
    private String binNumberThen() {
        String[] expressions = new String[2];

        StringBuilder condition = new StringBuilder(this.identifier);
        // Values at or above the widened top go to the last bin rather than past it.
        condition.append(" >= ").append(this.virtualMaxValue);

        expressions[0] = ExpressionUtil.whenThen(condition.toString(),
                ExpressionUtil.getLiteral(this.numberOfBins));

        expressions[1] = ExpressionUtil.elseExp(BinExpressionUtil.widthBucket(this.identifier, this.virtualMinValue, this.virtualMaxValue, this.numberOfBins, expressionLocale));

        // The inner CASE is nested because it serves as the THEN branch of the outer one.
        return ExpressionUtil.nest(ExpressionUtil.assembleCase(expressions));
    }

    //WHEN x IS NULL THEN null ELSE ... END      null if x is null
    //WHEN min=max THEN -1 ELSE ... END          -1 if range of x is 0
    //WHEN x>=max THEN nofbins ELSE ... END      nofbins if x >= max
    //ELSE width_bucket(x,min,max,nofbins) END   wb returns bin (1..nofbins)
    private String getBinNumberExpressionDecimal() {
        // The same layout as the integer path, without the widened-range branch.
        String[] expressions = new String[4];

        expressions[0] = whenNull();
        expressions[1] = whenMinEqualMax();
        expressions[2] = whenValueEqualMax();
        expressions[3] = elseWidthBucket();

        return ExpressionUtil.assembleCase(expressions);
    }

    /**
     * -1 marks a report range of zero width, where the bin width is 0 and there is no range to
     * split.
     */
    private String whenMinEqualMax() {
        StringBuilder condition = new StringBuilder(this.minForReport);
        condition.append(" = ").append(this.maxForReport);
        return ExpressionUtil.whenThen(condition.toString(), ExpressionUtil.getLiteral(-1));
    }

    /**
     * Sends the maximum itself to the last bin; in standard SQL width_bucket the upper bound is
     * exclusive and would give numberOfBins + 1.
     */
    private String whenValueEqualMax() {
        StringBuilder condition = new StringBuilder(this.identifier);
        condition.append(" >= ").append(this.maxForReport);
        return ExpressionUtil.whenThen(condition.toString(), ExpressionUtil.getLiteral(this.numberOfBins));
    }

    /**
     * Spreads the remaining values over numberOfBins equal buckets between the report min and max.
     */
    private String elseWidthBucket() {
        return ExpressionUtil.elseExp(BinExpressionUtil.widthBucket(this.identifier, this.minForReport, this.maxForReport,
                this.numberOfBins, expressionLocale));
    }

    /**
     * Each non-null boundary i becomes value < boundary mapped to bin i, with boundary 0 mapped to
     * -1; with ascending boundaries and in-order WHEN tests, the first match is the bin. For
     * example, boundaries 0, 10, 20 and 30 with 3 bins give 5 -> 1, 25 -> 3 and -4 -> -1.
     */
    private String getBinNumberExpressionCustomRanges() {
        // A set top boundary makes values at or above it fall to -1; an open top sends them to the
        // last bin.
        boolean valueGEHigh = this.customRanges.get(this.numberOfBins) != null;

        List<String> expressions = new ArrayList<String>();

        expressions.add(whenNull());

        for (int i = 0; i < this.numberOfBins + 1; ++i) {
            String to = this.customRanges.get(i);

            if (to != null) {
                // Nothing is emitted for a null boundary, so with an open low side, values below
                // customRanges[1] land in bin 1.
                int binNumber = (i == 0) ? -1 : i;
                expressions.add(rangeNumberExpression(this.identifier, to, binNumber));
            }
        }

        if (valueGEHigh) {
            expressions.add(ExpressionUtil.elseExp("-1"));
        } else {
            expressions.add(ExpressionUtil.elseExp(ExpressionUtil.getLiteral(Integer.valueOf(this.numberOfBins))));
        }

        return ExpressionUtil.assembleCase(toArray(expressions));
    }

    /**
     * Copies the list into an array for assembleCase, keeping the clause order.
     */
    private static String[] toArray(List<String> arg) {
        final int dim = arg.size();
        String[] result = new String[arg.size()];
        for (int i = 0; i < dim; ++i) {
            result[i] = arg.get(i);
        }
        return result;
    }

    private static String rangeNumberExpression(String identifier, String to, int binNumber) {
        StringBuilder condition = new StringBuilder(identifier);
        condition.append(" < ").append(to);
        return ExpressionUtil.whenThen(condition.toString(), ExpressionUtil.getLiteral(binNumber));
    }

    /**
     * Java-side mirror of the integer expressions: it rounds minValue and maxValue, widens a span
     * smaller than numberOfBins with the same floor/ceil split, then rounds each interior limit
     * up. For example, min 3, max 5 and 5 bins gives limits 2, 3, 4, 5, 6, 7.
     */
    private List<Double> rawIntegerBinLimits() {
        long min = Math.round(this.minValue);
        long max = Math.round(this.maxValue);
        if (max - min < this.numberOfBins) {
            // The shortfall uses the unrounded values, like spillOver in the expressions.
            min -= (long) Math.floor((this.numberOfBins - this.maxValue + this.minValue) / 2.0);
            max += (long) Math.ceil((this.numberOfBins - this.maxValue + this.minValue) / 2.0);
        }

        double binWidth = ((double) (max - min)) / this.numberOfBins;
        List<Double> result = new ArrayList<Double>();

        result.add((double) min);
        for (int i = 1; i < this.numberOfBins; ++i) {
            // ceil matches the ceil applied to the integer label bounds in
            // castToDecimalThenVarchar.
            result.add(Math.ceil(min + i * binWidth));
        }
        result.add((double) max);
        return result;
    }

    /**
     * Even split of minValue..maxValue; for example, 0..10 in 4 bins gives 0, 2.5, 5, 7.5, 10. The
     * last value is maxValue itself rather than a sum, so rounding cannot shift it.
     */
    private List<Double> rawBinLimits() {
        double binWidth = (this.maxValue - this.minValue) / this.numberOfBins;
        List<Double> result = new ArrayList<Double>();
        result.add(this.minValue);
        for (int i = 1; i < this.numberOfBins; ++i) {
            result.add(this.minValue + binWidth * i);
        }
        result.add(this.maxValue);
        return result;
    }

    /**
     * Each of these helpers looks up the localized text for one resource key and passes it through
     * MacroUtil.substr with the locale; the result is the template whose placeholders
     * thenBinMiddle and getLabelExpression fill or wrap.
     */
    private static String binNull(String expressionLocale) {
        String binNull = MacroUtil.getResourceString(MacroUtil.getLiteral(resourceBinNull()));
        return MacroUtil.substr(binNull, 13, expressionLocale);
    }

    private static String binLow(String expressionLocale) {
        String binLow = MacroUtil.getResourceString(MacroUtil.getLiteral(resourceBinLow()));
        return MacroUtil.substr(binLow, 13, expressionLocale);
    }

    private static String binMiddle(String expressionLocale) {
        String binMiddle = MacroUtil.getResourceString(MacroUtil.getLiteral(resourceBinMiddle()));
        return MacroUtil.substr(binMiddle, 13, expressionLocale);
    }

    private static String binHigh(String expressionLocale) {
        String binHigh = MacroUtil.getResourceString(MacroUtil.getLiteral(resourceBinHigh()));
        return MacroUtil.substr(binHigh, 13, expressionLocale);
    }

    /**
     * These keys are shared by getResources and the lookup helpers, so both refer to the same
     * entries.
     */
    private static String resourceBinNull() {
        return "XQE_BIN_binNull";
    }

    private static String resourceBinLow() {
        return "XQE_BIN_binLow";
    }

    private static String resourceBinMiddle() {
        return "XQE_BIN_binMiddle";
    }

    private static String resourceBinHigh() {
        return "XQE_BIN_binHigh";
    }
}
