package com.ibm.bi.qs.xqe.stats;

import com.ibm.bi.qs.model.api.data.stats.generated.Stat;

import org.apache.commons.json.JSONException;
import org.apache.commons.json.OrderedJSONObject;

/**
 * Container for statistics for a single given data item, accessible as a getter/setter.
 */
public class DataItemStatsResult {

	private static final String NEGATIVE_PROVIDED_VALUE_ERROR = "The provided 'value' argument must be non-negative.";
	
	/**
	 * A value of -1 marks a statistic as unset. toJSON leaves out every negative statistic.
	 */
	private long count			= -1L;
	private long countDistinct	= -1L;
	private long countNull		= -1L;
	private Object min			= null;
	private Object max			= null;
	
	/**
	 * Setter for count.
	 * 
	 * @param countValue
	 */
	public void setCount( long countValue ) { this.count = countValue; }
	/**
	 * Getter for the stored count value.
	 * 
	 * @return The count value, <tt>-1</tt> if no value has been set.
	 */
	public long getCount() { return this.count; }

	/**
	 * Setter for the count distinct value.
	 * 
	 * @param countDistinctValue A non-negative long integer value.
	 * @throws IllegalArgumentException if <tt>countDistinctValue</tt> is negative
	 */
	public void setCountDistinct( long countDistinctValue ) 
	{
		if( countDistinctValue < 0 )
		{
			// The class design uses negative numbers as the initial value, and treats them
			// as missing data.  Never allow a user to set them directly.
			throw new IllegalArgumentException( DataItemStatsResult.NEGATIVE_PROVIDED_VALUE_ERROR );
		}
		
		this.countDistinct = countDistinctValue; 
	}
	/**
	 * Getter for the countDistinct value stored.
	 * 
	 * @return The set count distinct value, <tt>-1</tt> if no value has been set.
	 */
	public long getCountDistinct() { return this.countDistinct; }

	/**
	 * Setter for the countNull value.
	 * 
	 * @param countNullValue A non-negative long integer value.
	 * @throws IllegalArgumentException if <tt>countNullValue</tt> is negative
	 */
	public void setCountNull( long countNullValue ) 
	{ 
		if( countNullValue < 0 )
		{
			// The class design uses negative numbers as the initial value, and treats them
			// as missing data.  Never allow a user to set them directly.
			throw new IllegalArgumentException( DataItemStatsResult.NEGATIVE_PROVIDED_VALUE_ERROR );
		}
	
		this.countNull = countNullValue; 
	}
	/**
	 * Getter for the stored countNull value.
	 * 
	 * @return The countNull value, <tt>-1</tt> if no value has been set.
	 */
	public long getCountNull() { return this.countNull; }

	/**
	 * Setter for the min value.
	 * 
	 * @param minValue
	 */
	public void setMin( Object minValue ) { this.min = minValue; }
	/**
	 * Getter for the min value.
	 * 
	 * @return The stored min value, null if no value has been set.
	 */
	public Object getMin() { return this.min; }

	/**
	 * Setter for the max value.
	 * 
	 * @param maxValue
	 */
	public void setMax( Object maxValue ) { this.max = maxValue; }
	/**
	 * Getter for the stored max value.
	 * 
	 * @return The max value, null if no value has been set.
	 */
	public Object getMax() { return this.max; }
	
	/**
	 * Generates a JSON representation of this object.
	 * 
	 * @return A not-<tt>null</tt> JSON representation of the object.
	 * 
	 * @throws JSONException
	 */
	public OrderedJSONObject toJSON() throws JSONException
	{
		OrderedJSONObject r = new OrderedJSONObject();
		// Only statistics that were set are written, in a fixed order: countDistinct, count,
		// countNull, min, max. An object with nothing set gives an empty JSON object.
		if( 0 <= this.countDistinct )
		{
			r.put( Stat.COUNT_DISTINCT.value(), this.countDistinct );
		}
		if( 0 <= this.count )
		{
			r.put( Stat.COUNT.value(), this.count );
		}
		if( 0 <= this.countNull )
		{
			r.put( Stat.COUNT_NULL.value(), this.countNull );
		}
		// A min or max that was set to null is treated the same as one never set, so it is left
		// out.
		if( null != this.min )
		{
			r.put( Stat.MIN.value(), this.min );
		}
		if( null != this.max )
		{
			r.put( Stat.MAX.value(), this.max );
		}

		return r;
	}
}
