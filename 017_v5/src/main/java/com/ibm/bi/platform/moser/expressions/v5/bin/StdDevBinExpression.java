package com.ibm.bi.platform.moser.expressions.v5.bin;

import com.ibm.bi.platform.moser.expressions.v5.util.BinExpressionUtil;
import com.ibm.bi.platform.moser.expressions.v5.util.ExpressionUtil;

/**
 * Class manages the standard deviation binning of a column value. <br>
 * <br>
 * 
 */
public class StdDevBinExpression {

	private final String identifier;
	private final String binIdentifier;
	/**
	 * Each row is { label, lower end, upper end }; the ends are multipliers of the standard
	 * deviation, not raw values.
	 */
	private final String[][] ranges;
	/**
	 * The report-wide mean and standard deviation texts are built once and reused in every bin.
	 */
	private final String mean;
	private final String stdDev;

	/**
	 * 
	 * @param identifier
	 *            String : identifier or expression to bin, eg. ( ram ) or ( 20 * 50 )
	 * @param binIdentifier
	 *            String : identifier for label of bin or bin number of bin, eg. ( RAM Range )
	 * @param ranges
	 *            String[][] : Array of ranges. Each element in the array is a different label, a lower end, an upper end. <br>
	 *            The ranges are non-inclusive ( < for the upper end )
	 */
	public StdDevBinExpression(String identifier, String binIdentifier, String[][] ranges) {
		this.identifier = identifier;
		this.binIdentifier = binIdentifier;
		this.ranges = ranges;
		// Both must be assigned after identifier, because meanExp and stdDevExp read it.
		mean = meanExp();
		stdDev = stdDevExp();
	}

	/**
	 * Core method.
	 * 
	 * 
	 * @return String : bin expression
	 * 
	 *         <pre>
	 * case
	 * when (  RAM  >= mean (  RAM  for report ) + 2 * standard-deviation (  RAM  for report) and  RAM  < mean (  RAM  for report ) + 3 * standard-deviation (  RAM  for report ))
	 *      then ( 1 )
	 * when (  RAM  >= mean (  RAM  for report ) + 3 * standard-deviation (  RAM  for report) and  RAM  < mean (  RAM  for report ) + 4 * standard-deviation (  RAM  for report ))
	 *      then ( 2 )
	 * when (  RAM  >= mean (  RAM  for report ) + 4 * standard-deviation (  RAM  for report )) then ( 3 )
	 * end
	 * </pre>
	 */
	public String binNumberExpression() {
		// build bins expressions
		String[] binExp = new String[ranges.length];
		// Bin numbers are 1-based and follow array order, matching the label numbering.
		for (int i = 0; i < ranges.length; i++) {
			binExp[i] = rangeNumberExpression(ranges[i][1], ranges[i][2], i + 1);
		}

		// assemble case expression
		return ExpressionUtil.assembleCase(binExp);
	}

	/**
	 * Core methods. Populate predicate for each range. <br>
	 * 
	 * @return String : bin label expression.
	 * 
	 *         <pre>
	 * case
	 * when ( bin = 1 ) then ( '0 - 20' )
	 * when ( bin = 2 ) then ( '20 - 35' )
	 * when ( bin = 3 ) then ( '35 - 50' )
	 * when ( bin = 4 ) then ( '50 - 100' )
	 * when ( bin = 5 ) then ( '100 and above' )
	 * end
	 * </pre>
	 */
	public String binLabelExpression() {
		// Label n matches bin n only while both methods walk ranges in the same order.
		return BinExpressionUtil.binLabel(ranges, binIdentifier);
	}

	private String stdDevExp() {
		StringBuilder sb = new StringBuilder("standard-deviation ( ");
		sb.append(identifier);
		sb.append(" for report )");

		return sb.toString();
	}

	private String meanExp() {
		StringBuilder sb = new StringBuilder("mean ( ");
		sb.append(identifier);
		sb.append(" for report )");

		return sb.toString();
	}

	/**
	 * each non-null pair of start and end value has to generate a when-range-then clause. <br>
	 * There are three forms of these clauses. <br>
	 * These indicate the bins of the form: <br>
	 * - first bin <br>
	 * - inner bins <br>
	 * - last bin <br>
	 * Each time, when-range-then will encounter an open end interval. If none of these is encountered, the predicate will only contain the two forms <br>
	 * of a closed interval <br>
	 * 
	 * @param start
	 *            String : range begin
	 * @param end
	 *            String : range end
	 * @param binNumber
	 *            int : bin number
	 * @return when-range-then expression
	 */
	private String rangeNumberExpression(String start, String end, int binNumber) {
		// Each bound becomes "mean + k * standard-deviation".
		StringBuilder sb = new StringBuilder(identifier);
		if (start != null) {
			// For start 2 this gives "RAM >= mean ( RAM for report ) + 2 * standard-deviation (
			// RAM for report )".
			sb.append(" >= ");
			sb.append(mean);
			sb.append(" + ");
			sb.append(start);
			sb.append(" * ");
			sb.append(stdDev);

			// The identifier is repeated before the upper comparison; it is left out when the
			// interval is open at the top.
			if (end != null) { // can only apply the first expression if these are no open end intervals ( the others will do )
				sb.append(" and ");
				// again
				sb.append(identifier);
			}
		}

		// The upper bound is exclusive and uses the same mean and deviation form as the lower
		// bound.
		if (end != null) {
			sb.append(" < ");
			sb.append(mean);
			sb.append(" + ");
			sb.append(end);
			sb.append(" * ");
			sb.append(stdDev);
		}

		return ExpressionUtil.whenThen(sb.toString(), ExpressionUtil.getLiteral(binNumber));
	}
}
