/*
 * Implements built-in period functions in two argument forms: four DateTimeValue bounds (start and
 * end of each period) or two PeriodValue objects. The bound-based forms share one pattern. Any
 * null bound gives a null result, and, in every form except normalize, a period whose end is not
 * strictly after its start raises SQLException with SQLState 2FI00. Otherwise the result comes
 * from compareTo tests on the bounds. Predicates return Integer 1 or 0. The PeriodValue forms
 * delegate to PeriodValue and, where it yields a Boolean, map true/false/null to 1/0/null.
 */
package com.norbevia.xqe.function.udf.builtin;

import com.norbevia.xqe.data.types.DataTypeFactory;
import com.norbevia.xqe.data.types.PeriodType;
import com.norbevia.xqe.data.values.DataValueFactory;
import com.norbevia.xqe.data.values.DateTimeValue;
import com.norbevia.xqe.data.values.PeriodValue;

import java.sql.SQLException;

public class Temporal {

	/**
	 * Message for the SQLException with SQLState 2FI00 that a bound-based function throws when
	 * either period's end is equal to or before its start.
	 */
	private final static String INVALID_PERIOD = "Input period has an end time that is not greater than its start time";

	/**
	 * Returns 1 when period 1 covers period 2 with the bounds included: [1,9) with [3,9) gives 1,
	 * but [2,9) with [1,5) gives 0.
	 */
	public static Integer contains (DateTimeValue pstart1, DateTimeValue pend1,
			DateTimeValue pstart2, DateTimeValue pend2) throws SQLException
	{
		Integer result = null;
		// Null checks come before the validity check, so a null bound yields null even when the
		// other period is invalid.
		if (pstart1.isNull() || pend1.isNull() || pstart2.isNull() || pend2.isNull()) {
		  return null;
		}
		// Both periods must have their end strictly after their start, so [5,5) is rejected as
		// well as [6,5).
		if (pend1.compareTo(pstart1) > 0 && pend2.compareTo(pstart2) > 0) {
		  // Negated form of pstart1 <= pstart2 && pend1 >= pend2: [1,9) contains [3,9) because 1
		  // <= 3 and 9 >= 9.
		  if (!(pstart1.compareTo(pstart2) > 0 || pend1.compareTo(pend2) < 0)) {
		    result = Integer.valueOf(1);
		  } else {
		    result = Integer.valueOf(0);
		  }
		} else {
		  throw new SQLException(INVALID_PERIOD, "2FI00");
		}
		return result;
	}
	
	public static Integer contains(PeriodValue period1, PeriodValue period2) throws SQLException
	{
		// A null Boolean from PeriodValue passes through as null instead of becoming 0.
		Boolean result = period1.contains(period2);
		return (result!=null ? (result ? 1 : 0) : null) ;
	}
   
	/**
	 * Returns 1 only when both starts and both ends compare equal. Validity is tested first, so
	 * two identical invalid periods raise an exception rather than returning 1.
	 */
	public static Integer equals (DateTimeValue pstart1, DateTimeValue pend1,
			DateTimeValue pstart2, DateTimeValue pend2) throws SQLException
	{
		Integer result = null;
		if (pstart1.isNull() || pend1.isNull() || pstart2.isNull() || pend2.isNull()) {
		  return null;
		}
		if (pend1.compareTo(pstart1) > 0 && pend2.compareTo(pstart2) > 0) {
		  if (pstart1.compareTo(pstart2) == 0 && pend1.compareTo(pend2) == 0) {
		    result = Integer.valueOf(1);
		  } else {
		    result = Integer.valueOf(0);
		  }
		} else {
		  throw new SQLException(INVALID_PERIOD, "2FI00");
		}
		return result;
	}
	
	public static Integer equals(PeriodValue period1, PeriodValue period2) throws SQLException
	{
		Boolean result = period1.equals(period2);
		return (result!=null ? (result ? 1 : 0) : null) ;
	}
	
	/**
	 * Returns the later of the two starts when the periods overlap strictly, else null: [1,5) with
	 * [3,9) gives 3, while touching [1,3) and [3,5) give null because 3 < 3 fails.
	 */
	public static DateTimeValue intersectStart (DateTimeValue pstart1, DateTimeValue pend1, 
			DateTimeValue pstart2, DateTimeValue pend2) throws SQLException
	{
		if (pstart1.isNull() || pend1.isNull() || pstart2.isNull() || pend2.isNull()) {
			return null;
		}
		if (pend1.compareTo(pstart1) > 0 && pend2.compareTo(pstart2) > 0) {
			// The two operands of || are the same test written in either order; together they mean
			// that each period starts before the other ends.
			if (pstart1.compareTo(pend2) < 0 && pstart2.compareTo(pend1) < 0 ||
					pstart2.compareTo(pend1) < 0 && pstart1.compareTo(pend2) < 0) {
				// When the starts are equal, pstart1 is returned.
				if (pstart1.compareTo(pstart2) < 0) {
					return pstart2;
				} else {
					return pstart1;
				}                           
			} else {
				return null;
			}
		} else {
			throw new SQLException(INVALID_PERIOD, "2FI00");
		}
	}
	
	public static DateTimeValue intersectStart(PeriodValue period1, PeriodValue period2) throws SQLException
	{
		return period1.intersectStart(period2);
	}
	
	/**
	 * Returns the earlier of the two ends under the same strict-overlap condition as
	 * intersectStart: [1,5) with [3,9) gives 5.
	 */
	public static DateTimeValue intersectEnd (DateTimeValue pstart1, DateTimeValue pend1,
			DateTimeValue pstart2, DateTimeValue pend2) throws SQLException
	{
		if (pstart1.isNull() || pend1.isNull() || pstart2.isNull() || pend2.isNull()) {
			return null;
		}
		if (pend1.compareTo(pstart1) > 0 && pend2.compareTo(pstart2) > 0) {
			// By De Morgan this reduces to pstart1 < pend2 && pstart2 < pend1, because the two
			// grouped conditions are identical.
			if (!((pstart1.compareTo(pend2) >= 0 || pstart2.compareTo(pend1) >= 0) &&
					(pstart2.compareTo(pend1) >= 0 || pstart1.compareTo(pend2) >= 0))) {
				if (pend1.compareTo(pend2) < 0) {
					return pend1;
				} else {
					return pend2;
				}
			}
		} else {
			throw new SQLException(INVALID_PERIOD, "2FI00");
		}
			// Reached only for valid periods that do not overlap.
			return null;
	}
	
	public static DateTimeValue intersectEnd(PeriodValue period1, PeriodValue period2) throws SQLException
	{
		return period1.intersectEnd(period2);
	}
	
	public static PeriodValue intersect(PeriodValue period1, PeriodValue period2) throws SQLException
	{
		return period1.intersect(period2);
	}
	
	/*
	 * may return null
	 */
	public static DateTimeValue lDiffStart (DateTimeValue pstart1, DateTimeValue pend1,
			DateTimeValue pstart2, DateTimeValue pend2) throws SQLException 
	{
		// Start of the part of period 1 that lies before period 2. It is pstart1 when period 1
		// starts strictly earlier, else null. No overlap test is made, so [1,3) with [5,7) also
		// gives 1.
		if (pstart1.isNull() || pend1.isNull() || pstart2.isNull() || pend2.isNull()) {
			return null;
		}
		if (pend1.compareTo(pstart1) > 0 && pend2.compareTo(pstart2) > 0) {
			if (!(pstart1.compareTo(pstart2) >= 0)) {
			  return pstart1;
			} 
		} else {
			throw new SQLException(INVALID_PERIOD, "2FI00");             
		}
			return null;
	}
	
	public static DateTimeValue lDiffStart(PeriodValue period1, PeriodValue period2) throws SQLException
	{
		return period1.lDiffStart(period2);
	}

	public static DateTimeValue lDiffEnd (DateTimeValue pstart1, DateTimeValue pend1,
			DateTimeValue pstart2, DateTimeValue pend2) throws SQLException 
	{
		if (pstart1.isNull() || pend1.isNull() || pstart2.isNull() || pend2.isNull()) {
			return null;
		}
		if (pend1.compareTo(pstart1) > 0 && pend2.compareTo(pstart2) > 0) {
			// Same test as lDiffStart, so the start and end of the left difference are produced
			// for the same inputs.
			if (!(pstart1.compareTo(pstart2) >= 0)) {
			  // The left difference ends where period 2 starts: [1,9) with [4,6) gives 4. When
			  // period 2 begins after period 1 ends, it ends where period 1 ends.
			  return DateTimeValue.minimum(pstart2, pend1);
			}
		} else {
			throw new SQLException(INVALID_PERIOD, "2FI00");  
		}
			return null;
	}

	public static DateTimeValue lDiffEnd(PeriodValue period1, PeriodValue period2) throws SQLException
	{
		return period1.lDiffEnd(period2);
	}
	
	public static PeriodValue lDiff(PeriodValue period1, PeriodValue period2) throws SQLException
	{
		return period1.lDiff(period2);
	}
		
	public static DateTimeValue rDiffStart (DateTimeValue pstart1, DateTimeValue pend1,
			DateTimeValue pstart2, DateTimeValue pend2) throws SQLException 
	{
		if (pstart1.isNull() || pend1.isNull() || pstart2.isNull() || pend2.isNull()) {
			return null;
		}
		if (pend1.compareTo(pstart1) > 0 && pend2.compareTo(pstart2) > 0) {
			// The value returned is pend2, so [3,9) with [1,5) gives 5. It is non-null only when
			// period 1 ends after period 2.
			if (pend1.compareTo(pend2) > 0) {
			  return pend2;
			}  
		} else {
			throw new SQLException(INVALID_PERIOD, "2FI00"); 
		}
			return null;
	}
	
	public static DateTimeValue rDiffStart(PeriodValue period1, PeriodValue period2) throws SQLException
	{
		return period1.rDiffStart(period2);
	}

	public static DateTimeValue rDiffEnd (DateTimeValue pstart1, DateTimeValue pend1,
			DateTimeValue pstart2, DateTimeValue pend2) throws SQLException 
	{
		if (pstart1.isNull() || pend1.isNull() || pstart2.isNull() || pend2.isNull()) {
			return null;
		}
		if (pend1.compareTo(pstart1) > 0 && pend2.compareTo(pstart2) > 0) {
			// Returns pend1 under the same condition as rDiffStart: [3,9) with [1,5) gives 9.
			if (pend1.compareTo(pend2) > 0) {
			  return pend1;
			}
		} else {
			throw new SQLException(INVALID_PERIOD, "2FI00");  
		}
			return null;
	}
	
	public static DateTimeValue rDiffEnd(PeriodValue period1, PeriodValue period2) throws SQLException
	{
		return period1.rDiffEnd(period2);
	}
		
	public static PeriodValue rDiff(PeriodValue period1, PeriodValue period2) throws SQLException
	{
		return period1.rDiff(period2);
	}
		
	/**
	 * Returns the earlier start when the periods overlap or touch, else null: [1,3) with [3,5)
	 * gives 1 because pend1 >= pstart2 admits equality, while [1,2) with [3,5) gives null.
	 */
	public static DateTimeValue unionStart (DateTimeValue pstart1, DateTimeValue pend1,
			DateTimeValue pstart2, DateTimeValue pend2) throws SQLException
	{
		if (pstart1.isNull() || pend1.isNull() || pstart2.isNull() || pend2.isNull()) {
			return null;
		}
		if (pend1.compareTo(pstart1) > 0 && pend2.compareTo(pstart2) > 0) {
			// Period 1 starts first or together with period 2 and reaches it. On equal starts this
			// branch wins.
			if (pstart1.compareTo(pstart2) <= 0 && pend1.compareTo(pstart2) >= 0) {
			  return pstart1;
		    } else if (pstart2.compareTo(pstart1) <= 0 && pend2.compareTo(pstart1) >= 0) {
			  return pstart2;
			}
		} else {
			throw new SQLException(INVALID_PERIOD, "2FI00");
		}      
			return null; //Non Adjacent spans
	}
	
	public static DateTimeValue unionStart(PeriodValue period1, PeriodValue period2) throws SQLException
	{
		return period1.unionStart(period2);
	}	
	
	/**
	 * Returns the later end under the same overlap-or-touch rule: [1,3) with [3,5) gives 5 through
	 * the second branch, since 5 >= 3 and 3 <= 3.
	 */
	public static DateTimeValue unionEnd (DateTimeValue pstart1, DateTimeValue pend1,
			DateTimeValue pstart2, DateTimeValue pend2) throws SQLException
	{
		if (pstart1.isNull() || pend1.isNull() || pstart2.isNull() || pend2.isNull()) {
			return null;
		}
		if (pend1.compareTo(pstart1) > 0 && pend2.compareTo(pstart2) > 0) {
			
			if (pend1.compareTo(pend2) >= 0 && pstart1.compareTo(pend2) <= 0) {
			  return pend1;
			} else if (pend2.compareTo(pend1) >= 0 &&  pstart2.compareTo(pend1) <= 0) {
			  return pend2;
			} 
		} else {
			throw new SQLException(INVALID_PERIOD, "2FI00");      
		}
			return null;//Non Adjacent Spans
	}
	
	public static DateTimeValue unionEnd(PeriodValue period1, PeriodValue period2) throws SQLException
	{
		return period1.unionEnd(period2);
	}
	
	/**
	 * Tests one direction only. It gives 1 when period 1 ends exactly where period 2 starts, so
	 * [1,3) with [3,5) gives 1 but the swapped pair gives 0.
	 */
	public static Integer meets (DateTimeValue pstart1, DateTimeValue pend1,
			DateTimeValue pstart2, DateTimeValue pend2) throws SQLException
	{
		Integer result = null;
		if (pstart1.isNull() || pend1.isNull() || pstart2.isNull() || pend2.isNull()) {
		  return null;
		}
		if (pend1.compareTo(pstart1) > 0 && pend2.compareTo(pstart2) > 0) {
		  if (pend1.compareTo(pstart2) == 0) {
		    result = Integer.valueOf(1);
		  } else {
		    result = Integer.valueOf(0);
		  }
		} else {
		  throw new SQLException(INVALID_PERIOD, "2FI00"); 
		}

		return result;
	}
	
	public static Integer meets(PeriodValue period1, PeriodValue period2) throws SQLException
	{
		// PeriodValue's result is returned as is, without the Boolean-to-Integer mapping used by
		// the neighbouring overloads.
		return period1.meets(period2);
	}
	
	/**
	 * Gives 1 when period 1 ends at or before the start of period 2, so meeting periods count:
	 * [1,3) precedes [3,5).
	 */
	public static Integer precedes (DateTimeValue pstart1, DateTimeValue pend1,
			DateTimeValue pstart2, DateTimeValue pend2) throws SQLException
	{
		Integer result = null;
		if (pstart1.isNull() || pend1.isNull() || pstart2.isNull() || pend2.isNull()) {
		  return null;
		}                                      
		if (pend1.compareTo(pstart1) > 0 && pend2.compareTo(pstart2) > 0) {
		  if (pend1.compareTo(pstart2) <= 0) {
		    result = Integer.valueOf(1);
		  } else {
		    result = Integer.valueOf(0);
		  }
		} else {
		  throw new SQLException(INVALID_PERIOD, "2FI00");  
		}
		
		return result;
	}
	
	public static Integer precedes(PeriodValue period1, PeriodValue period2) throws SQLException
	{
		Boolean result = period1.precedes(period2);
		return (result!=null ? (result ? 1 : 0) : null) ;
		
	}
    
	/**
	 * Mirror of precedes. It gives 1 when period 1 starts at or after the end of period 2, so
	 * [3,5) with [1,3) gives 1.
	 */
	public static Integer succeeds (DateTimeValue pstart1, DateTimeValue pend1,
			DateTimeValue pstart2, DateTimeValue pend2) throws SQLException
	{
		Integer result = null;
		if (pstart1.isNull() || pend1.isNull() || pstart2.isNull() || pend2.isNull()) {
			return null;
		}
		if (pend1.compareTo(pstart1) > 0 && pend2.compareTo(pstart2) > 0) {
			if (pstart1.compareTo(pend2) >= 0) {
			  result = Integer.valueOf(1);
			  } else {
			    result = Integer.valueOf(0);
			  }
		} else {
			throw new SQLException(INVALID_PERIOD, "2FI00"); 
		}
		
		return result;
	}
	
	public static Integer succeeds(PeriodValue period1, PeriodValue period2) throws SQLException
	{
		Boolean result = period1.succeeds(period2);
		return (result!=null ? (result ? 1 : 0) : null) ;
	}
	
	/**
	 * Strict overlap, so touching periods give 0: [1,3) with [3,5) gives 0 because 3 < 3 fails,
	 * while [1,4) with [3,5) gives 1.
	 */
	public static Integer overlaps (DateTimeValue pstart1, DateTimeValue pend1,
			DateTimeValue pstart2, DateTimeValue pend2) throws SQLException
	{
		Integer result = null;
		if (pstart1.isNull() || pend1.isNull() || pstart2.isNull() || pend2.isNull()) {
		  return null;
		}
		if (pend1.compareTo(pstart1) > 0 && pend2.compareTo(pstart2) > 0) {
		  if (pstart1.compareTo(pend2) < 0 && pstart2.compareTo(pend1) < 0) {
		    result = Integer.valueOf(1);
		  } else {
		    result = Integer.valueOf(0);
		  }
		} else {
		  throw new SQLException(INVALID_PERIOD, "2FI00");  
		}
		  
		  return result;
	}
	
	public static Integer overlaps(PeriodValue period1, PeriodValue period2) throws SQLException
	{
		Boolean result = period1.overlaps(period2);
		return (result!=null ? (result ? 1 : 0) : null) ;
	}

	/**
	 * Reverse of contains. It gives 1 when period 1 lies inside period 2 with the bounds included,
	 * as with [3,5) within [1,5).
	 */
	public static Integer within (DateTimeValue pstart1, DateTimeValue pend1,
			DateTimeValue pstart2, DateTimeValue pend2) throws SQLException
	{
		Integer result = null;
		if (pstart1.isNull() || pend1.isNull() || pstart2.isNull() || pend2.isNull()) {
		  return null;
		}
		if (pend1.compareTo(pstart1) > 0 && pend2.compareTo(pstart2) > 0) {
		  if (pstart1.compareTo(pstart2) >= 0 && pend1.compareTo(pend2) <= 0 ) {
		    result = Integer.valueOf(1);
		  } else {
		    result = Integer.valueOf(0);
		  }
		} else {
		  throw new SQLException(INVALID_PERIOD, "2FI00");
		}
		
		return result;
	}
	
	public static Integer within(PeriodValue period1, PeriodValue period2) throws SQLException
	{
		return period1.within(period2);	
	}
	
	/*
	 * may return null
	 */
	public static PeriodValue normalize (DateTimeValue pstart1, DateTimeValue pend1,
			DateTimeValue pstart2, DateTimeValue pend2) throws SQLException
	{
		// Merges two overlapping or touching periods into one that spans both; a null bound gives
		// null.
		if (pstart1.isNull() || pend1.isNull() || pstart2.isNull() || pend2.isNull()) {
		  return null;
		}
		// The merge happens only if either start lies within the other period, ends included.
		// [1,4) and [4,7) merge because 4 lies in [1,4] and give [1,7); [1,3) and [5,7) give null.
		if ( ! ( (pstart1.compareTo(pstart2) >= 0
		    && pstart1.compareTo(pend2) <= 0) || (pstart2.compareTo(pstart1) >= 0 && pstart2.compareTo(pend1) <= 0) ) ) 
		{
		  return null;
		}
		
		// The result's period type is derived from pstart1's data type alone.
		PeriodType dType = DataTypeFactory.getPeriodType(pstart1.getDataType());
      PeriodValue result = DataValueFactory.createPeriodValue(dType);
      result.set(DateTimeValue.minimum(pstart1, pstart2),
                 DateTimeValue.maximum(pend1, pend2));
		return result;
	}	    
	
	public static PeriodValue normalize(PeriodValue period1, PeriodValue period2) throws SQLException
	{
		return period1.normalize(period2);
	}
	
	/**
	 * This and the functions below pass straight through to the PeriodValue or DateTimeValue
	 * method of the same name.
	 */
	public static DateTimeValue begin (PeriodValue period) throws SQLException {
		return period.getStart();
	}
	
 public static DateTimeValue end(PeriodValue period) throws SQLException {
   return period.getEnd();
 }

public static DateTimeValue last (PeriodValue period) throws SQLException {
  return period.last();
  }

public static DateTimeValue next(DateTimeValue value) throws SQLException {
  return value.next();
}

public static DateTimeValue prior(DateTimeValue value) throws SQLException {
  return value.prior();
}

}
