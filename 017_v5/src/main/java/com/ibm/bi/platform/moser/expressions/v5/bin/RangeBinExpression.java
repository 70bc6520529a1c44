package com.ibm.bi.platform.moser.expressions.v5.bin;

import com.ibm.bi.platform.moser.expressions.v5.util.BinExpressionUtil;
import com.ibm.bi.platform.moser.expressions.v5.util.ExpressionUtil;

/**
 * Class manages the range binning of a column value.<br>
 * 
 */
public class RangeBinExpression {

	private final String identifier;
	private final String binIdentifier;
	/**
	 * Each row is { label, lower end, upper end }; a null end leaves that side of the bin open.
	 */
	private final String[][] ranges;

	/**
	 * 
	 * @param identifier
	 *            String : identifier or expression to bin, eg. ( ram ) or ( 20 * 50 )
	 * @param binIdentifier
	 *            String : identifier for label of bin or bin number of bin, eg. ( RAM Range )
	 * @param ranges
	 *            String[][] : Array of ranges. Each element in the array is a array of a label, a lower end, an upper end. <br>
	 *            The ranges are non-inclusive ( < for the upper end )
	 */
	public RangeBinExpression(String identifier, String binIdentifier, String[][] ranges) {
		this.identifier = identifier;
		this.binIdentifier = binIdentifier;
		this.ranges = ranges;
	}

	/**
	 * Core method<br>
	 * 
	 * @return String : bin expression
	 * 
	 *         <pre>
	 * case
	 * when (  RAM  >= 20 and  RAM  < 35) then (1)
	 * when (  RAM  >= 35 and  RAM  < 50) then (2)
	 * when (  RAM  >= 50 and  RAM  < 70) then (3)
	 * when ( RAM  >= 70 and  RAM  < 100) then (4)
	 * when (  RAM  >= 100) then (5)
	 * end
	 * </pre>
	 */
	public String binNumberExpression() {
		// build bins expressions
		String[] binExp = new String[ranges.length];
		// Bin numbers are 1-based and follow array order, matching the label numbering in
		// BinExpressionUtil.binLabel.
		for (int i = 0; i < ranges.length; i++) {
			binExp[i] = rangeNumberExpression(ranges[i][1], ranges[i][2], i + 1);
		}

		// assemble case expression
		return ExpressionUtil.assembleCase(binExp);
	}

	/**
	 * Core methods. Populate predicate for each range. <br>
	 * 
	 * @return String : bin label expression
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
		// Relies on the same row order as binNumberExpression, so that label n matches bin n.
		return BinExpressionUtil.binLabel(ranges, binIdentifier);
	}

	/**
	 * each non-null pair of start and end value has to generate a when-range-then clause. <br>
	 * 
	 * @param start
	 *            String: range begin
	 * @param end
	 *            String : range end
	 * @param binNumber
	 *            int : bin number
	 * @return String : when range expression
	 */
	private String rangeNumberExpression(String start, String end, int binNumber) {
		// The raw identifier is compared directly against the ends, which are inserted as given.
		StringBuilder sb = new StringBuilder(identifier);
		if (start != null) {
			sb.append(" >= ");
			sb.append(start);

			// The identifier is repeated so the second comparison stands on its own; it is left
			// out for an open upper end.
			if (end != null) { // can only apply the first expression if these are no open end intervals ( the others will do )
				sb.append(" and ");
				// again
				sb.append(identifier);
			}
		}

		// Upper bound is exclusive: for start 20 and end 35 this gives "RAM >= 20 and RAM < 35".
		if (end != null) {
			sb.append(" < ");
			sb.append(end);
		}

		// The bin number is passed as an Integer, so it is written unquoted.
		return ExpressionUtil.whenThen(sb.toString(), ExpressionUtil.getLiteral(binNumber));
	}
}
