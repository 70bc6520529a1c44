package com.ibm.bi.platform.moser.expressions.v5.bin;

import com.ibm.bi.platform.moser.expressions.v5.util.BinExpressionUtil;
import com.ibm.bi.platform.moser.expressions.v5.util.ExpressionUtil;

/**
 * Expression generation for percentage bins.
 * 
 */
public class PercentageBinExpression {

	private final String identifier;
	private final String binIdentifier;
	private final String [][] ranges;
	private final String percentage;
	private final String minimum;
	private final String maximum;
	
	/**
	 * Constructor
	 * 
	 * @param identifier the field identifying the column
	 * @param binIdentifier the field identifying the bin
	 * @param ranges the bin cutoff values
	 */
	public PercentageBinExpression (final String identifier, final String binIdentifier, final String[][] ranges) {
		this.identifier = identifier;
		this.binIdentifier = binIdentifier;
		this.ranges = ranges;
		this.minimum = ExpressionUtil.minimumForReport(identifier);
		this.maximum = ExpressionUtil.maximumForReport(identifier);
		this.percentage = percentageExp();
	}

	/**
	 * @return the case expression to calculate the desired bin number for each case based on the cutoff values using
	 * the percentage of the identifier between its minimum and maximum for the comparison
	 */
	public String binNumberExpression() {
		String [] expressions = new String[this.ranges.length];
		for (int i = 0; i < this.ranges.length; ++i)
		{
			// Each range row holds a label at 0 and the lower and upper percentage bounds at 1 and
			// 2; a null bound leaves that side open.
			expressions[i] = rangeNumberExpression(this.ranges[i][1], this.ranges[i][2], i + 1); 
		}
		
		return ExpressionUtil.assembleCase(expressions);
	}
	
	/**
	 * Generates the case expression for the bin labels.
	 * @return the case expression for the bin labels.
	 */
	public String binLabelExpression() {

		return BinExpressionUtil.binLabel(this.ranges, this.binIdentifier);
	}

	/**
	 * The position of the value between minimum and maximum as a fraction, so 25 in a 0 to 100
	 * range gives 0.25; a range with minimum equal to maximum divides by zero.
	 */
	private String percentageExp() {
		StringBuilder result = new StringBuilder("( ");
		result.append(this.identifier);
		result.append(" - ");
		result.append(this.minimum);
		result.append(" ) / ( ");
		result.append(this.maximum);
		result.append(" - ");
		result.append(this.minimum);
		result.append(" )");
		return result.toString();
	}

	private String rangeNumberExpression(final String from, final String to, final int binNumber) {
		
		StringBuilder condition = new StringBuilder(this.percentage);
		// The lower bound is inclusive and the upper exclusive, so adjacent ranges sharing a bound
		// never overlap.
		if (from != null) {
			condition.append(" >= ");
			condition.append(from);
			if (to != null)
			{
				condition.append(" and ");
				condition.append(this.percentage);
			}
		}
		if (to != null)
		{
			condition.append(" < ");
			condition.append(to);
		}
		return ExpressionUtil.whenThen(condition.toString(), ExpressionUtil.getLiteral(binNumber));
	}
}
