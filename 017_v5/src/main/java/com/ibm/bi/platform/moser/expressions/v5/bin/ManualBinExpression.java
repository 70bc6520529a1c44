package com.ibm.bi.platform.moser.expressions.v5.bin;

import com.ibm.bi.platform.moser.expressions.v5.util.BinExpressionUtil;
import com.ibm.bi.platform.moser.expressions.v5.util.ExpressionUtil;

/**
 * Expression generation for manual bins.
 * 
 */
public class ManualBinExpression {

	private final String expressionLocale;
	private final String identifier;
	private final String binIdentifier;
	private final String [][] bins;
	
	/**
	 * Constructor
	 * 
	 * @param identifier the field identifying the column
	 * @param binIdentifier the field identifying the bin
	 * @param bins the bin cutoff values
	 * @param locale the expressionLocale to use for number formatting
	 */
	public ManualBinExpression (final String identifier, final String binIdentifier, final String[][] bins, final String locale) {
		this.expressionLocale = locale;
		this.identifier = identifier;
		this.binIdentifier = binIdentifier;
		this.bins = bins;
	}

	/**
	 * @return the case expression to calculate the desired bin number for each case based on the bin values using
	 * the identifier for the comparison
	 */
	public String binNumberExpression() {
		String [] expressions = new String[this.bins.length];
		for (int i = 0; i < this.bins.length; ++i)
		{
			// A single-element row holds only a label and becomes the else branch; the other rows
			// list label first, then the values matched by IN.
			if (this.bins[i].length != 1)
			{
				String [] inValues = getInValues(this.bins[i]);
				expressions[i] = ExpressionUtil.whenInThen(this.identifier,
						inValues, ExpressionUtil.getLiteral(i + 1),
						this.expressionLocale);
			} else expressions[i] = ExpressionUtil.elseExp(ExpressionUtil.getLiteral(i + 1));
		}
		
		return ExpressionUtil.assembleCase(expressions);
	}
	
	/**
	 * Generates the case expression for the bin labels.
	 * @return the case expression for the bin labels.
	 */
	public String binLabelExpression() {

		return BinExpressionUtil.binLabel(this.bins, this.binIdentifier);
	}

	private static String [] getInValues(final String [] inValues) {
		// Drops element 0, the label, keeping only the values to match; an empty row would give a
		// negative array size.
		String [] result = new String [inValues.length - 1];
		for (int i = 1; i < inValues.length; ++i)
			result[i - 1] = inValues[i];
		return result;
	}
}
