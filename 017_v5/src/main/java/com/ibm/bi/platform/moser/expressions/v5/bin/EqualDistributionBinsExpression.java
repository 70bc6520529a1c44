package com.ibm.bi.platform.moser.expressions.v5.bin;

import com.ibm.bi.platform.moser.expressions.v5.util.BinExpressionUtil;
import com.ibm.bi.platform.moser.expressions.v5.util.ExpressionUtil;
import com.ibm.bi.platform.moser.expressions.v5.util.FormatSymbols;

import java.util.ArrayList;
import java.util.List;

/**
 * Expression generation for the equal distribution algorithm.
 * 
 */
public class EqualDistributionBinsExpression {

	private static final String VARCHAR_20 = "varchar(20)";

	/** sub expressions for the report locale */
	private final String expressionLocale;

	/** column identifier */
	private final String identifier;

	/** identifier for the bins (-1 indicates that minimum equals maximum) */
	private final String binIdentifier;

	/** number of bins */
	private final int numberOfBins;

	/** labels for the equal distribution bins */
	private final String[] autoLabels;

	/** custom labels */
	private final String[] customLabels;

	/** the maximum decimal places for values */
	private final int maxDecimalPlaces;

	/** the "widthBucket" minimum expression for the auto bins (int handling differs) */
	private String minimum;

	/** the "widthBucket" maximum expression for the auto bins (int handling differs) */
	private String maximum;

	/** expression of the width for the equal distribution bins */
	private String width;
	
	/** the decimal(15, [x]) string */
	private final String decimal;
	
	/** does the field have a measure of integer (values are rounded up with ceil) */
	private boolean isInteger = false;

	/**
	 * Constructor
	 *
	 * @param identifier the field identifying the column
	 * @param binIdentifier the field identifying the bin
	 * @param numberOfBins the number of bins
	 * @param autoLabels the list of labels for equal distribution bins
	 * @param customLabels the customized labels
	 * @param maxDecimalPlaces the max decimal places for values
	 * @param locale the locale to use for number formatting
	 */
	public EqualDistributionBinsExpression(final String identifier, final String binIdentifier,
			final int numberOfBins, final String[] autoLabels, final String[] customLabels, final int maxDecimalPlaces, final String locale) {
		this.expressionLocale = locale;
		this.identifier = identifier;
		this.binIdentifier = binIdentifier;
		this.numberOfBins = numberOfBins;
		this.autoLabels = autoLabels;
		this.customLabels = customLabels;
		this.maxDecimalPlaces = maxDecimalPlaces;
		String separator = FormatSymbols.getListSeparator(locale);
		// The list separator comes from the locale, so the type reads "decimal(15, 2)" where the
		// separator is a comma and "decimal(15; 2)" where it is a semicolon.
		this.decimal = "decimal(15" + separator + " " + maxDecimalPlaces + ")";
		this.minimum = ExpressionUtil.minimumForReport(identifier);
		this.maximum = ExpressionUtil.maximumForReport(identifier);
		// Must run after minimum and maximum are set, because the width expression is built from
		// them; setForScope recomputes it for the same reason.
		this.width = binWidthExpression();
	}

	/**
	 * Generates the case expression for the bin number.
	 *
	 * @return the case expression used to calculate the bin number for each equal distribution bins, the case values
	 * depend on the minimum and maximum values for the aggregate of the column.
	 */
	public String binNumberExpression() {
		// The value equal to the maximum is forced into the last bin, since widthBucket alone
		// would place it one past the last bin.
		StringBuilder condition = new StringBuilder(identifier);
		condition.append(" >= ");
		condition.append(maximum);
		String elseExp = BinExpressionUtil.widthBucket(this.identifier, this.minimum, this.maximum, this.numberOfBins, this.expressionLocale);
		String expNoMinMaxCheck = ExpressionUtil.ifThenElse(
				condition.toString(),
				ExpressionUtil.getLiteral(numberOfBins),
				elseExp);
		// The min = max test wraps everything else, so a column with a single distinct value
		// yields bin -1 and no division by a zero width is ever evaluated by the inner branches.
		condition = new StringBuilder(minimum);
		condition.append(" = ");
		condition.append(maximum);
		return ExpressionUtil.ifThenElse(
				condition.toString()
				, ExpressionUtil.getLiteral(-1), expNoMinMaxCheck);
	}
	
	/**
	 * Returns the inner limits of the bins, starting with the largest one.
	 * @param min the minimum value for the equal distribution bins
	 * @param max the maximum value for the equal distribution bins
	 * 
	 * @return the formatted bin limits.
	 */
	public List<String> binLimits(final double min, final double max) {
		List<String> limits = new ArrayList<String>();
		for (Double value : rawBinLimits(min, max))
		{
			limits.add(BinExpressionUtil.formatDouble(value, 10));
		}
		
		return limits;
	}
	
	/**
	 * Returns the inner limits of the bins, starting with the largest one.
	 * @param min the minimum value for the equal distribution bins
	 * @param max the maximum value for the equal distribution bins
	 * 
	 * @return the bin limits.
	 */
	private List<Double> rawBinLimits(final double min, final double max) {
		
		// With min 0, max 10 and 4 bins the increment is 2.5 and the limits are 7.5, 5.0 and 2.5,
		// largest first; numberOfBins must not be zero.
		double increment = (max - min)/this.numberOfBins;
		List <Double> limits = new ArrayList<Double>();
		// Only the numberOfBins - 1 inner limits are produced; the outer bounds stay open and are
		// labelled by autoLabels.
		for (int i = this.numberOfBins - 1; i > 0; --i)
			limits.add(min + (increment * i));
		return limits;
	}
	
	/**
	 * Returns the bin names for the explicit bins from largest limit to smallest.
	 * @param min the minimum value for the equal distribution bins
	 * @param max the maximum value for the equal distribution bins
	 * 
	 * @return the bin names for the given min and max values and the number of bins.
	 */
	public List<String> binLabels(final double min, final double max) {
		
		// Walking the limits from largest to smallest, value holds the limit above the current
		// one, so the first label is open upwards and the final one, added after the loop, is open
		// downwards.
		Double value = null;
		List <String> labels = new ArrayList<String>();
		for (Double previousValue : rawBinLimits(min, max)) {
			labels.add(this.generateLimitBinLabel(previousValue, value));				
			value = previousValue;
		}
		labels.add(this.generateLimitBinLabel(null, value));

		return labels;
	}

	/**
	 * Generates the bin name for a bin with min and max values.  If either value is null, it is as if the bin is
	 * unlimited in that direction.
	 * 
	 * @param previousValue the min value or null
	 * @param value the max value or null
	 * 
	 * @return the bin name
	 */
	private String generateLimitBinLabel(final Double previousValue, final Double value) {

		StringBuilder result = new StringBuilder();
		// autoLabels is read at indexes 0, 1 and 3 here and 2 in getNullLabel, so it needs at
		// least four entries.
		if (previousValue == null)
			result.append(this.autoLabels[0]);
		else
		{
			result.append(BinExpressionUtil.formatDouble(previousValue, maxDecimalPlaces));
		}
		result.append(" ");
		if (value == null)
			result.append(this.autoLabels[1]);
		else
		{
			if (previousValue != null)
			{
				result.append(this.autoLabels[3]);
				result.append(" ");
			}
			result.append(BinExpressionUtil.formatDouble(value, maxDecimalPlaces));
		}
		return result.toString();
	}

	/**
	 * Generates the case expression for the bin labels.
	 *
	 * @return the case expression used to calculate bin labels for each equal distribution bins, the case values
	 * depend on the bins count and bin index value fields.
	 */
	public String binLabelExpression() {
		String [] expressions;
		
		// With one or two bins there are no middle buckets, so the null label becomes the else
		// branch instead of a WHEN on a null bin identifier.
		if (this.numberOfBins <= 2)
			expressions = new String [4];
		else expressions = new String [5];
		// Order matters: the -1 case and the first and last buckets must come before the
		// middle-bucket else, which catches every remaining bin number.
		expressions[0] = autoBinNoBucket();
		
		expressions[1] = autoBinFirstBucket();
		expressions[2] = autoBinLastBucket();
		if (this.numberOfBins <= 2)
		{
			expressions[3] = ExpressionUtil.elseExp(ExpressionUtil.getLiteral(getNullLabel()));
		}
		else {
			expressions[3] = ExpressionUtil.whenThen(
					ExpressionUtil.isNull(this.binIdentifier),
					ExpressionUtil.getLiteral(getNullLabel()));
			expressions[4] = autoBinMiddleBuckets();
		}
		
		return ExpressionUtil.assembleCase(expressions);
	}
	
	/**
	 * Generates the width of the equal distribution bins.
	 *
	 * @return the expression corresponding of the bin width.
	 */
	public String binWidthExpression() {
		StringBuilder result = new StringBuilder();
		result.append("( ");
		result.append(this.maximum);
		result.append(" - ");
		result.append(this.minimum);
		result.append(" ) / ");
		result.append(this.numberOfBins);
		return result.toString();
	}
	
	/**
	 * Indicates if the equal distribution bins is for an integer dimension or metric.
	 *
	 * @param isInteger true if it is to be treated as an integer value attribute.
	 */
	public void setIsInteger(final boolean isInteger) {
		// Set before any label expression is built, since castToDecimalThenVarchar reads it each
		// time it is called.
		this.isInteger = isInteger;
	}

	/**
	 * Generates the case expression value for the first bucket, either null string or real bin name (custom or auto).
	 * @return the case expression for the first bucket.
	 */
	private String autoBinFirstBucket() {
		// Bin 0 covers values below the minimum, so it shares the first bucket's label with bin 1.
		StringBuilder condition = new StringBuilder(binIdentifier);
		condition.append(" = 0 or ");
		condition.append(binIdentifier);
		condition.append(" = 1");
		StringBuilder thenValue = new StringBuilder("'");
		// customLabels index 0 is the null label, 1 the first bucket, numberOfBins the last, and 2
		// to numberOfBins - 1 the middle buckets, so a non-null array needs numberOfBins + 1
		// entries.
		if (customLabels!=null && customLabels[1]!=null) {
			thenValue.append(ExpressionUtil.escapeStringLiteral(customLabels[1]));
			thenValue.append("'");
		} else {
			thenValue.append(ExpressionUtil.escapeStringLiteral(autoLabels[0]));
			thenValue.append(" ' || ");
			StringBuilder firstBucketEnd = new StringBuilder(minimum);
			firstBucketEnd.append(" + ");
			firstBucketEnd.append(width);
			thenValue.append(castToDecimalThenVarchar(firstBucketEnd.toString()));
		}
	
		return ExpressionUtil.whenThen(condition.toString(),
				thenValue.toString());
	}

	/**
	 * Creates the cast of value to decimal(15, [x]) and then to varchar(20).
	 * @param value the value to be cast. 
	 * @return the cast expression from numeric value to varchar(20)
	 */
	private String castToDecimalThenVarchar(String value)
	{
		String result = value;
		// For integer fields the limit is rounded up first, so a computed limit such as 2.5 shows
		// as 3.
		if (this.isInteger)
		{
			result = ExpressionUtil.ceil(result);
		}
		return ExpressionUtil.cast(ExpressionUtil.cast(result, decimal, this.expressionLocale), VARCHAR_20, expressionLocale);
	}
	/**
	 * Generates the case-value for the last bucket.
	 * The returned value is an expression that equals to <b>WHEN binIdentifier >= numberOfBins THEN 'Bin name'</b>
	 * 
	 * @return the case expression value for the last bucket and the appropriate bin name.
	 */
	private String autoBinLastBucket() {
			StringBuilder condition = new StringBuilder(binIdentifier);
			condition.append(" >= ");
			condition.append(numberOfBins);
			StringBuilder thenValue = new StringBuilder();
			// Reads customLabels[numberOfBins], so a shorter non-null array throws here.
			if (this.customLabels!=null && this.customLabels[numberOfBins]!=null)
				thenValue.append(ExpressionUtil.getLiteral(ExpressionUtil.escapeStringLiteral(this.customLabels[numberOfBins])));
			else
			{
				StringBuilder lastBucketEnd = new StringBuilder(minimum);
				lastBucketEnd.append(" + ");
				// The last bucket starts at minimum + (numberOfBins - 1) * width; with minimum 0,
				// width 2.5 and 4 bins that is 7.5.
				lastBucketEnd.append(numberOfBins - 1);
				lastBucketEnd.append(" * ");
				lastBucketEnd.append(width);
				thenValue.append(castToDecimalThenVarchar(lastBucketEnd.toString()));
				thenValue.append(" || ' ");
				thenValue.append(ExpressionUtil.escapeStringLiteral(autoLabels[1]));
				thenValue.append("'");
			}
			
			return ExpressionUtil.whenThen(condition.toString(), thenValue.toString());
	}

	/**
	 * Generates the label for the null bins
	 * @return the value for the label of nulls for the equal distribution bins.
	 */
	private String getNullLabel() {
		if (this.customLabels == null || this.customLabels[0] == null)
			return ExpressionUtil.escapeStringLiteral(this.autoLabels[2]);
		else
			return ExpressionUtil.escapeStringLiteral(this.customLabels[0]);
	}
	
	/**
	 * Generates the case-values for the buckets between the first and the last one.
	 * <ul>
	 * <li>Each bucket with a custom label gets its own case value using the custom name.
	 * <li>Unless all those buckets have custom labels, an else expression builds the automated
	 * name from the bucket start <b>minimum + ( binIdentifier - 1 ) * width</b> and the bucket end
	 * <b>minimum + binIdentifier * width</b>.
	 * </ul>
	 *
	 * @return the case expressions for each bins.
	 */
	private String autoBinMiddleBuckets() {
			StringBuilder result = new StringBuilder();
			// Stays false when there are no middle custom labels, so the automatic else branch is
			// then always emitted.
			boolean allCustomLabels = false;
			boolean first = true;
			if (customLabels!=null && customLabels.length>3)
			{
				allCustomLabels = true;
				// The last array entry belongs to the last bucket and is skipped; entries 2
				// onwards are middle buckets.
				for (int i = 2; i < customLabels.length - 1; i++)
				{
					if (customLabels[i]!=null)
					{
						if (first)
							first = false;
						else
							result.append("\r\n    ");
						result.append(BinExpressionUtil.binLabelExpression(
								binIdentifier,
								i,
								customLabels[i]));
					} else
						allCustomLabels = false;
				}
			}
			// When every middle bucket has a custom label no else is added, and the surrounding
			// case has no fallback for middle bins.
			if (!allCustomLabels) {
				if (!first)
					result.append("\r\n    ");
				
				StringBuilder bucketStart = new StringBuilder(minimum);
				bucketStart.append(" + ( ");
				bucketStart.append(binIdentifier);
				bucketStart.append(" - 1 ) * ");
				bucketStart.append(width);
				
				StringBuilder bucketEnd = new StringBuilder(minimum);
				bucketEnd.append(" + ");
				bucketEnd.append(binIdentifier);
				bucketEnd.append(" * ");
				bucketEnd.append(width);
				
				StringBuilder elseExp = new StringBuilder(castToDecimalThenVarchar(bucketStart.toString()));
				elseExp.append(" || ' ");
				elseExp.append(ExpressionUtil.escapeStringLiteral(autoLabels[3]));
				elseExp.append(" ' || ");
				elseExp.append(castToDecimalThenVarchar(bucketEnd.toString()));
			
				result.append(ExpressionUtil.elseExp(elseExp.toString()));
			}
			return result.toString();
	}
	
	/**
	 * Changes the aggregation scope for the maximum and minimum and recalculates the bin width.
	 * @param forScope the scope (i.e. [Year])
	 * @param aggregate the aggregate to apply (i.e. AVG)
	 */
	public void setForScope(final List<String> forScope, final String aggregate) {
		// Both bounds are replaced before the width is rebuilt, because width embeds the current
		// bound expressions as text.
		this.maximum = ExpressionUtil.maximumForScope(this.identifier, forScope, aggregate, this.expressionLocale);
		this.minimum = ExpressionUtil.minimumForScope(this.identifier, forScope, aggregate, this.expressionLocale);
		this.width = binWidthExpression();
	}

	/**
	 * Generates the case expression value for the bucket used when the minimum equals the maximum.
	 * @return The case method for the bucket.
	 */
	private String autoBinNoBucket() {
		StringBuilder condition = new StringBuilder(binIdentifier);
		condition.append(" = -1");
		// Minimum and maximum are equal in this case, so the minimum alone is the label.
		StringBuilder thenValue = new StringBuilder(castToDecimalThenVarchar(minimum));
	
		return ExpressionUtil.whenThen(condition.toString(),
				thenValue.toString());
	}
}
