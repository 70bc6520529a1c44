package com.ibm.bi.platform.moser.expressions.v5.bin;

import com.ibm.bi.platform.moser.expressions.v5.util.BinExpressionUtil;
import com.ibm.bi.platform.moser.expressions.v5.util.ExpressionUtil;
import com.ibm.bi.platform.moser.expressions.v5.util.FormatSymbols;

import java.util.ArrayList;
import java.util.List;

/**
 * Expression generation for the equal distribution algorithm for integer fields.
 * 
 */
public class IntegerEqualDistributionBinExpression {
	
	private static final String VARCHAR_20 = "varchar(20)";
	
	/** the decimal(15, 0) string */
	private final String decimal15;
	
	/** sub expressions for the report locale */
	private final String expressionLocale;

	/** column identifier */
	private final String identifier;

	/** identifier for the bins (null indicates nulls) */
	private final String binIdentifier;

	/** number of bins */
	private final int numberOfBins;

	/** labels for the equal distribution bins */
	private final String[] autoLabels;
	
	/** custom bin labels */
	private final String[] customLabels;
	
	/** the "widthBucket" minimum expression for the auto bins (int handling differs) */
	private final String minimum;

	/** the "widthBucket" maximum expression for the auto bins (int handling differs) */
	private final String maximum;

	/** the update minimum expression for the auto bins padding (int handling) */
	private final String newMinimum;

	/** the update maximum expression for the auto bins padding (int handling) */
	private final String newMaximum;

	private final EqualDistributionBinsExpression equalDistributionBinExpression;

	/**
	 * Constructor
	 *
	 * @param identifier the field identifying the column
	 * @param binIdentifier the field identifying the bin
	 * @param numberOfBins the number of bins
	 * @param autoLabels the list of labels for equal distribution bins
	 * @param customLabels the customized labels
	 * @param locale the locale to use for number formatting
	 */
	public IntegerEqualDistributionBinExpression(final String identifier, final String binIdentifier,
			final int numberOfBins, final String[] autoLabels, final String[] customLabels, final String locale) {
		this.expressionLocale = locale;
		String separator = FormatSymbols.getListSeparator(locale);
		// The integer variant always uses zero decimal places, in both the casts here and in the
		// delegate built with maxDecimalPlaces 0.
		this.decimal15 = "decimal(15" + separator + " 0)";
		this.identifier = identifier;
		this.binIdentifier = binIdentifier;
		this.numberOfBins = numberOfBins;
		this.autoLabels = autoLabels;
		this.customLabels = customLabels;
		this.minimum = ExpressionUtil.minimumForReport(identifier);
		this.maximum = ExpressionUtil.maximumForReport(identifier);
		this.newMinimum = newMinimum();
		this.newMaximum = newMaximum();
		// The delegate handles ranges of at least numberOfBins, where plain equal-width bins are
		// used with limits rounded up.
		this.equalDistributionBinExpression = new EqualDistributionBinsExpression(identifier, binIdentifier, numberOfBins, autoLabels, customLabels, 0, locale);
		this.equalDistributionBinExpression.setIsInteger(true);
	}

	/**
	 * Generates the case expression for the bin number.
	 *
	 * @return the case expression used to calculate the bin number for each equal distribution bins, the case values
	 * depend on the minimum and maximum values for the aggregate of the column.
	 */
	public String binNumberExpression() {
		// A range smaller than the bin count is padded so every bin spans one integer; otherwise
		// the delegate expression is used.
		StringBuilder condition = new StringBuilder(maximum);
		condition.append(" - ");
		condition.append(minimum);
		condition.append(" < ");
		condition.append(numberOfBins);
		return ExpressionUtil.ifThenElse(
				condition.toString(),
				binNumberThen(),
				binNumberElse());
	}
	
	/**
	 * Returns the inner limits of the bins, starting with the largest one.
	 * @param min the minimum value for the equal distribution bins
	 * @param max the maximum value for the equal distribution bins
	 * 
	 * @return the formatted bin limits.
	 */
	public List<String> binLimits(final int min, final int max) {
		List<String> limits = new ArrayList<String>();
		for (Double value : rawBinLimits(min, max))
		{
			limits.add(BinExpressionUtil.formatDouble(value, 0));
		}
		
		return limits;
	}
	/**
	 * Returns the inner limits of the bins, starting with the largest one.  When the range is smaller than the
	 * number of bins, it is padded on both sides.
	 * @param min the minimum value for the equal distribution bins
	 * @param max the maximum value for the equal distribution bins
	 * 
	 * @return the bin limits.
	 */
	private List<Double> rawBinLimits(final int min, final int max) {
		int minValue = min;
		int maxValue = max;
		// With min 3, max 4 and 5 bins the shortfall is 4: min becomes 1 and max 6, giving
		// unit-width limits 5, 4, 3 and 2.
		if (maxValue - minValue < this.numberOfBins) {
			minValue = minValue - (int) Math.floor((this.numberOfBins - max + min)/2.0);
			maxValue = maxValue + (int) Math.ceil((this.numberOfBins - max + min)/2.0);
		}
		
		double increment = (maxValue - minValue)/(double)this.numberOfBins;
		List <Double> limits = new ArrayList<Double>();
		for (int i = this.numberOfBins - 1; i > 0; --i)
			limits.add(Math.ceil(minValue + (increment * i)));
		return limits;
	}

	/**
	 * Returns the bin names for the explicit bins from largest limit to smallest.
	 * @param min the minimum value for the equal distribution bins
	 * @param max the maximum value for the equal distribution bins
	 * 
	 * @return the bin names for the given min and max values and the number of bins.
	 */
	public List<String> binLabels(final int min, final int max) {
		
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
		if (previousValue == null)
			result.append(autoLabels[0]);
		else
		{
			result.append(BinExpressionUtil.formatDouble(previousValue, 0));
		}
		result.append(" ");
		if (value == null)
			result.append(this.autoLabels[1]);
		else
		{
			if (previousValue != null)
			{
				result.append(autoLabels[3]);
				result.append(" ");
			}
			result.append(BinExpressionUtil.formatDouble(value, 0));
		}
		return result.toString();
	}

	private String binNumberThen() {
		StringBuilder condition = new StringBuilder(identifier);
		condition.append(" >= ");
		condition.append(newMaximum);
		String elseExp = BinExpressionUtil.widthBucket(this.identifier, this.newMinimum, this.newMaximum, this.numberOfBins, this.expressionLocale);
		return ExpressionUtil.nest(ExpressionUtil.ifThenElse(
				condition.toString(),
				ExpressionUtil.getLiteral(numberOfBins),
				elseExp));
	}

	private String binNumberElse() {
		return ExpressionUtil.nest(this.equalDistributionBinExpression.binNumberExpression());
	}

	/**
	 * Generates the case expression for the bin labels.
	 *
	 * @return the case expression used to calculate bin labels for each equal distribution bins, the case values
	 * depend on the bins count and bin index value fields.
	 */
	public String binLabelExpression() {
		
		// When every bucket label is custom the padded and unpadded cases give the same labels, so
		// the condition is skipped.
		if (allCustomLabels())
			return this.equalDistributionBinExpression.binLabelExpression();
		
		StringBuilder condition = new StringBuilder(maximum);
		condition.append(" - ");
		condition.append(minimum);
		condition.append(" < ");
		condition.append(numberOfBins);
		return ExpressionUtil.ifThenElse(
				condition.toString(),
				binLabelThen(),
				binLabelElse());
	}
	
	private boolean allCustomLabels() {
		if (customLabels == null)
			return false;
		// Index 0, the null label, is not required for this check.
		for (int i = 1; i < customLabels.length; ++i)
			if (customLabels[i] == null)
				return false;
		return true;
	}

	private String binLabelThen() {
		String [] expressions;
		
		// The bin identifier here has no -1 case, because padding keeps the range wider than zero.
		if (this.numberOfBins <= 2)
			expressions = new String [3];
		else expressions = new String [4];
		
		expressions[0] = autoBinFirstBucket();
		expressions[1] = autoBinLastBucket();
		if (this.numberOfBins <= 2)
			expressions[2] = ExpressionUtil.elseExp(ExpressionUtil.getLiteral(getNullLabel()));
		else
		{
			expressions[2] = ExpressionUtil.whenThen(ExpressionUtil.isNull(this.binIdentifier),
				ExpressionUtil.getLiteral(getNullLabel()));
			
			expressions[3] = autoBinMiddleBuckets();
		}
		return ExpressionUtil.nest(ExpressionUtil.assembleCase(expressions));
	}

	private String binLabelElse() {
		return ExpressionUtil.nest(this.equalDistributionBinExpression.binLabelExpression());
	}

	private String newMinimum()
	{
		StringBuilder expression = new StringBuilder(minimum);
		expression.append(" - ");
		// Padding is split with floor below and ceil above, so an odd shortfall puts the extra
		// unit on the maximum side, matching rawBinLimits.
		expression.append(ExpressionUtil.floor(spillOver()));
		return expression.toString();
	}

	private String newMaximum()
	{
		StringBuilder expression = new StringBuilder(maximum);
		expression.append(" + ");
		expression.append(ExpressionUtil.ceil(spillOver()));
		return expression.toString();
	}

	private String spillOver()
	{
		StringBuilder expression = new StringBuilder("( ");
		expression.append(numberOfBins);
		expression.append(" - ");
		expression.append(maximum);
		expression.append(" + ");
		expression.append(minimum);
		expression.append(" ) / 2");
		return expression.toString();
	}
	/**
	 * Generates the case expression value for the first bucket, either null string or real bin name (custom or auto).
	 * 
	 * @return the case expression for the first bucket.
	 */
	private String autoBinFirstBucket() {
		StringBuilder condition = new StringBuilder(binIdentifier);
		// Covers bin 1 and anything below it, such as values under the padded minimum.
		condition.append(" <= 1");
		StringBuilder thenValue = new StringBuilder("'");
		if (customLabels!=null && customLabels[1]!=null) {
			thenValue.append(ExpressionUtil.escapeStringLiteral(customLabels[1]));
			thenValue.append("'");
		} else {
			thenValue.append(ExpressionUtil.escapeStringLiteral(autoLabels[0]));
			thenValue.append(" ' || ");
			StringBuilder firstBucketEnd = new StringBuilder(newMinimum);
			// Every padded bin is one unit wide, so the first bucket ends at newMinimum + 1.
			firstBucketEnd.append(" + 1");
			thenValue.append(castToDecimalThenVarchar(firstBucketEnd.toString()));
		}
		return ExpressionUtil.whenThen(condition.toString(), thenValue.toString());
	}

	/**
	 * Creates the cast of value to decimal(15, 0) and then to varchar(20).
	 * @param value the value to be cast. 
	 * @return the cast expression from numeric value to varchar(20)
	 */
	private String castToDecimalThenVarchar(final String value)
	{
		return ExpressionUtil.cast(ExpressionUtil.cast(value, decimal15, this.expressionLocale), VARCHAR_20, expressionLocale);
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
		if (this.customLabels!=null && this.customLabels[numberOfBins]!=null)
			thenValue.append(ExpressionUtil.getLiteral(ExpressionUtil.escapeStringLiteral(this.customLabels[numberOfBins])));
		else
		{
			StringBuilder lastBucketEnd = new StringBuilder(newMaximum);
			// The last bucket starts one unit below the padded maximum.
			lastBucketEnd.append(" - 1");
			thenValue.append(castToDecimalThenVarchar(lastBucketEnd.toString()));
			thenValue.append(" || ' ");
			thenValue.append(ExpressionUtil.escapeStringLiteral(autoLabels[1]));
			thenValue.append("'");
		}
		return ExpressionUtil.whenThen(condition.toString(), thenValue.toString());
	}

	/**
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
	 * name from the bucket start <b>binIdentifier + newMinimum - 1</b> and the bucket end
	 * <b>binIdentifier + newMinimum</b>.
	 * </ul>
	 *
	 * @return the case expressions for each bins.
	 */
	private String autoBinMiddleBuckets() {
			StringBuilder result = new StringBuilder();
			boolean allCustomLabels = false;
			boolean first = true;
			if (customLabels!=null && customLabels.length>3)
			{
				allCustomLabels = true;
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
					}else
						allCustomLabels = false;
				}
			}
			if (!allCustomLabels) {
				if (!first)
					result.append("\r\n    ");
				
				// With unit-width bins, bin n spans newMinimum + n - 1 to newMinimum + n.
				StringBuilder bucketStart = new StringBuilder(binIdentifier);
				bucketStart.append(" + ");
				bucketStart.append(newMinimum);
				bucketStart.append(" - 1");
				
				StringBuilder bucketEnd = new StringBuilder(binIdentifier);
				bucketEnd.append(" + ");
				bucketEnd.append(newMinimum);
				
				StringBuilder elseExp = new StringBuilder(castToDecimalThenVarchar(bucketStart.toString()));
				elseExp.append(" || ' ");
				elseExp.append(ExpressionUtil.escapeStringLiteral(autoLabels[3]));
				elseExp.append(" ' || ");
				elseExp.append(castToDecimalThenVarchar(bucketEnd.toString()));
			
				result.append(ExpressionUtil.elseExp(elseExp.toString()));
			}
			return result.toString();
	}

}
