package com.ibm.bi.platform.moser.expressions.v5.util;

/**
 * Static helpers shared by the bin expression classes; the private constructor prevents instances.
 */
public class BinExpressionUtil {

	private BinExpressionUtil() {

	}

	// ------------------------------------- Bins -----------------------------------------------------------------

	/**
	 * Core methods. Populate predicate for each range. <br>
	 * 
	 * @param bins
	 *            String[][] : Array of ranges. Each element in the array is a array of a label, a lower end, an upper end.
	 * @param binNumberIdentifier
	 *            String : identifier for labels to return
	 * @return String : bin label expression
	 * <br>
	 * <br>
	 *         <pre>
	 * case
	 * when ( binNumberIdentifier = 1 ) then ( 'label 1' )
	 * ...
	 * when ( binNumberIdentifier = n ) then ( 'label n' )
	 * end
	 * </pre>
	 */
	public static String binLabel(String[][] bins, String binNumberIdentifier) {
		// evaluate when-then expressions
		String[] labels = new String[bins.length];
		// Bin numbers start at 1, matching the numbering produced by the bin classes'
		// binNumberExpression.
		for (int i = 0; i < bins.length; i++) {
			String label = bins[i][0];
			labels[i] = binLabelExpression(binNumberIdentifier, i + 1, label);
		}

		// assemble case expression
		return ExpressionUtil.assembleCase(labels);
	}

	/**
	 * 
	 * @param binNumberIdentifier
	 *            String : identifier holding the bin number
	 * @param binNumber
	 *            int : bin number
	 * @param label
	 *            label to be displayed for number
	 * @return String: when-then expression for the label of the bin.
	 * <br>
	 * 
	 *         <pre>
	 * when ( bin = 1 ) then ( 'label' )
	 * </pre>
	 */
	public static String binLabelExpression(String binNumberIdentifier, int binNumber, String label) {
		StringBuilder sb = new StringBuilder(binNumberIdentifier);

		sb.append(" = ");
		sb.append(ExpressionUtil.getLiteral(binNumber));

		// The label's quotes are doubled before the label is wrapped in quotes, so a label like
		// O'Neil stays one literal.
		return ExpressionUtil.whenThen(sb.toString(), ExpressionUtil.getLiteral(ExpressionUtil.escapeStringLiteral(label)));
	}

	// ------------------------------------- Utilities -----------------------------------------------------------------

	/**
	 * Formats a given double to a string value with a maximum of 'decimalPlaces' decimal places.
	 * 
	 * @param value
	 *            the value to be formats
	 * @param decimalPlaces
	 *            maximum number of decimal places
	 * @return a string representation of the value
	 */
	public static String formatDouble(Double value, int decimalPlaces) {

		// No delimiter, just a long value.
		if (decimalPlaces <= 0) { return longToString(Math.round(value)); }

		// Work on the magnitude so that negative values keep their decimal part.
		boolean negative = value < 0;
		// Splitting the magnitude instead of the signed value keeps floor from moving negatives
		// down, e.g. -1.25 gives whole 1 and decimal 25.
		double magnitude = Math.abs(value);

		// Disassemble the number into whole and decimal part.
		long wholeValue = (long) Math.floor(magnitude);
		// For 2.345 with 2 places this gives whole 2 and decimal round(34.5) = 35 (subject to
		// binary rounding).
		long decimalValue = Math.round((magnitude - wholeValue) * Math.pow(10, decimalPlaces));

		// Carry over when rounding the decimal part reaches the next whole number.
		long scale = (long) Math.pow(10, decimalPlaces);
		// Rounding can reach the scale: 1.999 with 2 places gives a decimal of 100, which becomes
		// whole 2 and decimal 0.
		if (decimalValue >= scale) {
			wholeValue++;
			decimalValue -= scale;
		}

		// Assemble number.
		StringBuilder sb = new StringBuilder();

		// The sign is omitted when everything rounds to zero, so -0.001 with 2 places gives
		// "0.00", not "-0.00".
		if (negative && (wholeValue > 0 || decimalValue > 0)) {
			sb.append("-");
		}
		sb.append(wholeValue);
		sb.append(".");

		// Add additional leading zeros to fill up decimal places
		int actualDecimalPlaces = longToString(decimalValue).length();
		// Pads leading zeros: a decimal of 5 with 3 places is written as "005".
		for (int i = 0; i < (decimalPlaces - actualDecimalPlaces); i++) {
			sb.append("0");
		}

		// Decimal value
		sb.append(decimalValue);

		return sb.toString();
	}

	/**
	 * Format a long number.
	 * 
	 * @param lValue
	 *            long value
	 * @return String
	 */
	private static String longToString(long lValue) {
		StringBuilder sb = new StringBuilder();

		sb.append(lValue);
		return sb.toString();
	}

	/**
	 * The separator comes from the locale, so the argument list can read "width-bucket ( col; 0;
	 * 100; 5 )" for semicolon locales.
	 */
	public static String widthBucket(String columnName, String from, String to, int numBuckets, String expressionLocale) {

		// Width-Bucket expression
		StringBuilder sb = new StringBuilder("width-bucket ( ");

		// Separator
		String separator = FormatSymbols.getListSeparator(expressionLocale);

		sb.append(columnName);
		sb.append(separator);
		sb.append(" ");
		sb.append(from);
		sb.append(separator);
		sb.append(" ");
		sb.append(to);
		sb.append(separator);
		sb.append(" ");
		sb.append(numBuckets);
		sb.append(" )");

		return sb.toString();
	}
}
