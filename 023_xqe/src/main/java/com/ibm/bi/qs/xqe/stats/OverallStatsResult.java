package com.ibm.bi.qs.xqe.stats;

import com.ibm.bi.qs.model.api.data.stats.generated.OverallStat;

import org.apache.commons.json.JSONException;
import org.apache.commons.json.OrderedJSONObject;

/**
 * The overall statistics result for a given pivot report.
 * 
 * Currently this presents as only count(*).
 */
public class OverallStatsResult {

	private final long countStar;
	
	/**
	 * Constructor.
	 * 
	 * @param countStarValue The count of everything, non-negative.
	 * @throws IllegalArgumentException if <tt>countStarValue</tt> is negative.
	 */
	public OverallStatsResult( long countStarValue ) {
		// The value is checked once here and the field is final, so toJSON always writes a
		// non-negative count.
		if( countStarValue < 0 ) throw new IllegalArgumentException( "Provided 'countStarValue' cannot be negative." );
		
		this.countStar = countStarValue;
	}
	
	/**
	 * Generates a JSON representation of this object.
	 * 
	 * @return A not-<tt>null</tt> JSON representation of this object.
	 * 
	 * @throws JSONException
	 */
	public OrderedJSONObject toJSON() throws JSONException
	{
		OrderedJSONObject r = new OrderedJSONObject();
		
		r.put( OverallStat.COUNT.value(), countStar );
		
		return r;
	}
	
}
