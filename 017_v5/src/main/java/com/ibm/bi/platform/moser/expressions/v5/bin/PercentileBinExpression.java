package com.ibm.bi.platform.moser.expressions.v5.bin;

import com.ibm.bi.platform.moser.expressions.v5.util.BinExpressionUtil;
import com.ibm.bi.platform.moser.expressions.v5.util.ExpressionUtil;

/**
 * Class manages the percentile binning of a column value. <br>
 * <br>
 * 
 */
public class PercentileBinExpression {

	/**
	 * Expression text that is binned; it is placed verbatim into every generated predicate.
	 */
	private final String identifier;
	private final String binIdentifier;
	/**
	 * Each row is { label, lower end, upper end }; a null end leaves that side of the bin open.
	 */
	private final String[][] ranges;
	/**
	 * Built once in the constructor from the identifier, so it is shared by all bins.
	 */
	private final String percentile;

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
	public PercentileBinExpression(String identifier, String binIdentifier, String[][] ranges) {
		this.identifier = identifier;
		this.binIdentifier = binIdentifier;
		this.ranges = ranges;
		// Must run after identifier is assigned, because percentileExp reads it.
		percentile = percentileExp();
	}

	/**
	 * 
	 * 
	 * 
	 * @return String : bin expression
	 * 
	 *         <pre>
	 * case
	 * when (percentile (  RAM for report ) >= 20 and percentile (  RAM for report ) < 35) then (1)
	 * when (percentile (  RAM for report ) >= 35 and percentile (  RAM for report ) < 50) then (2)
	 * when (percentile (  RAM for report ) >= 50 and percentile (  RAM for report ) < 70) then (3)
	 * when ( percentile (  RAM for report ) >= 70 and percentile (  RAM for report ) < 100) then (4)
	 * when (percentile (  RAM for report ) >= 100) then (5)
	 * end
	 * </pre>
	 */
	public String binNumberExpression() {
		// build bins expressions
		String[] binExp = new String[ranges.length];
		// Bin numbers are 1-based and follow array order, so they line up with the numbers used in
		// binLabelExpression.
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
		// Uses the same ranges order as binNumberExpression, so label n belongs to bin number n.
		return BinExpressionUtil.binLabel(ranges, binIdentifier);
	}

	private String percentileExp() {
		// For identifier "RAM" this gives "percentile ( RAM for report )".
		StringBuilder sb = new StringBuilder("percentile ( ");
		sb.append(identifier);
		sb.append(" for report )");

		return sb.toString();
	}

	/**
	 * each non-null pair of start and end value has to generate a when-range-then clause. <br>
	 * 
	 * @param start
	 *            String : range begin
	 * @param end
	 *            String : range end
	 * @param binNumber
	 *            int : bin number
	 * @return String : when range expression
	 */
	private String rangeNumberExpression(String start, String end, int binNumber) {
		// Every comparison is made against the percentile over the whole report, not against the
		// raw value.
		StringBuilder sb = new StringBuilder(percentile);

		if (start != null) {
			sb.append(" >= ");
			sb.append(start);

			// The percentile is repeated so that each side of the "and" is a full comparison; it
			// is left out when the upper end is open.
			if (end != null) { // can only apply the first expression if these are no open end intervals ( the others will do )
				sb.append(" and ");
				// again
				sb.append(percentile);
			}
		}

		// An upper end alone, with a null start, gives an open lower interval such as "percentile
		// (...) < 20".
		if (end != null) {
			sb.append(" < ");
			sb.append(end);
		}

		// The bin number is passed as an Integer, so getLiteral leaves it unquoted.
		return ExpressionUtil.whenThen(sb.toString(), ExpressionUtil.getLiteral(binNumber));
	}
}
