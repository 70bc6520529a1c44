package com.norbevia.xqe.data.values;

import com.norbevia.xqe.ast.XQEPersistContext;
import com.norbevia.xqe.ast.XQERestoreContext;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.data.types.PeriodType;

import java.sql.SQLException;

import org.dom4j.Element;

/**
 * Value of a period: a start and an end of the same date-time element type, combined by the period
 * rules below. Every rule that takes a second period returns null when either side or any bound is
 * null; precedes, succeeds, overlaps and the immediate forms also check this period's own null
 * flag.
 */
public class PeriodValue extends Value implements IAddable, ISubtractable
{
    static final long serialVersionUID = -4231132006736867360L;

    public static final String STATE_2FI00 = "2FI00";
    private static final String INVALID_PERIOD = "Input period has an end time that is not greater than its start time";

    private DateTimeValue    start;
    private DateTimeValue    end;
    private IDataType        elementType;

    /**
     * The bounds are created once from the element type here and never replaced; setters copy into
     * them, so callers holding a bound returned by getStart or getEnd see later changes.
     */
    PeriodValue(PeriodType type)
    {
        super(type);
        
        elementType = type.getBaseType();
        start = (DateTimeValue)elementType.createValue();
        end = (DateTimeValue)elementType.createValue();
    }
    
    public DateTimeValue getStart()
    {
        return start;
    }

    public void setStart(DateTimeValue theStart)
    {
        // Marking not-null before copying means a period with only one bound set still reports
        // not-null; the rules then return null through their bound checks.
        setNotNull();
        start.copyFrom(theStart);
    }

    public DateTimeValue getEnd()
    {
        return end;
    }

    public void setEnd(DateTimeValue theEnd)
    {
        setNotNull();
        end.copyFrom(theEnd);
    }

    /**
     * Set the start of the period; the end is left unchanged.
     * 
     * @param theStart
     */
    public void set(DateTimeValue theStart)
    {
        setStart(theStart);
    }
    
    /**
     * Set the values of Start and End for the period.
     * When both are non-null, the end must be later than the start.
     * 
     * @param theStart
     * @param theEnd
     */
    public void set(DateTimeValue theStart, DateTimeValue theEnd) throws SQLException
    {
        // The start-before-end check applies only when both bounds are non-null. Equal bounds are
        // rejected, so [10:00, 10:00) raises SQL state 2FI00.
        if ((theStart.isNull())||(theEnd.isNull())||(theEnd.compareTo(theStart) > 0))
        {
            setStart(theStart);
            setEnd(theEnd);
        } else
        {
            throw new SQLException(INVALID_PERIOD, STATE_2FI00);
        }
    }

    @Override
    public void set(Object obj)
    {
        copyFrom((IValue) obj);
    }

    public void set(Object[] attributes)
    {
        setNotNull();
        // Expects at least two entries: index 0 is the start and index 1 the end. No ordering
        // check is made, unlike set(start, end).
        start.set(attributes[0]);
        end.set(attributes[1]);
    }

    @Override
    public Object copy()
    {
        PeriodValue v = new PeriodValue((PeriodType)dataType);
        v.copyFrom(this);
        return v;
    }

    @Override
    public void copyFrom(IValue iValue)
    {
        if ((iValue == null) || (iValue.isNull()))
        {
            setNull();
        } else
        {
            // Any non-null value other than a PeriodValue causes a ClassCastException here.
            PeriodValue pValue = (PeriodValue) iValue;
            setStart(pValue.getStart());
            setEnd(pValue.getEnd());
        }
    }

	//
    // Period rule [P-C]: Contains
    //
    //   Pp contains Pq <=> start of Pp <= start of Pq AND end of Pp >= end of Pq
    //
    public Boolean contains(PeriodValue pValue)
    {
        if ((pValue.isNull()) || 
            (this.start.isNull()) || (this.end.isNull()) ||
            (pValue.start.isNull()) || (pValue.end.isNull()))
        {
            return null;
        }
        
        if ((this.start.compareTo(pValue.start) <= 0) &&
            (this.end.compareTo(pValue.end) >= 0))
        {
            return true;
        }
        
        return false;
    }


    //
    // Period rule [P-E]: Equals
    //
    //   Pp equals Pq <=> start of Pp = start of Pq AND end of Pp = end of Pq
    //
    public Boolean equals(PeriodValue pValue)
    {
        if ((pValue.isNull()) || 
            (this.start.isNull()) || (this.end.isNull()) ||
            (pValue.start.isNull()) || (pValue.end.isNull()))
        {
            return null;
        }
        
        if ((this.start.compareTo(pValue.start) == 0) &&
            (this.end.compareTo(pValue.end) == 0))
        {
            return true;
        }
        
        return false;
    }
    
    //
    // Period rule [P-I]: Intersection (start)
    //
    //   Pp INTERSECT Pq = [LATEST(start of Pp, start of Pq), EARLIEST(end of Pp, end of Pq))
    //
    public DateTimeValue intersectStart(PeriodValue pValue)
    {
        if ((pValue.isNull()) || 
            (this.start.isNull()) || (this.end.isNull()) ||
            (pValue.start.isNull()) || (pValue.end.isNull()))
        {
            return null;
        }
        
        // True when the periods share more than a boundary point. For example, [1,5) and [5,9)
        // touch only at 5, so the result is null. The second pair of tests repeats the first and
        // does not change the outcome.
        if (!(((this.start.compareTo(pValue.end) >= 0)  ||
              (pValue.start.compareTo(this.end) >= 0)) ||
              ((pValue.start.compareTo(this.end) >= 0)  ||
               (this.start.compareTo(pValue.end) >= 0)) ))
        {
            if (this.start.compareTo(pValue.start) < 0)
            {
                // Returns the later start, the actual bound object of one operand rather than a
                // copy.
                return pValue.start;
            } else
            {
            	return this.start;                
            } 
        } else
        {
            return null;
        }    	
    }

    //
    // Period rule [P-I]: Intersection (end)
    //
    //   Pp INTERSECT Pq = [LATEST(start of Pp, start of Pq), EARLIEST(end of Pp, end of Pq))
    //
    public DateTimeValue intersectEnd(PeriodValue pValue)
    {
        if ((pValue.isNull()) || 
            (this.start.isNull()) || (this.end.isNull()) ||
            (pValue.start.isNull()) || (pValue.end.isNull()))
        {
            return null;
        }
        
        if (!(((this.start.compareTo(pValue.end) >= 0)  ||
              (pValue.start.compareTo(this.end) >= 0)) ||
              ((pValue.start.compareTo(this.end) >= 0)  ||
               (this.start.compareTo(pValue.end) >= 0)) ))
        {
            if (this.end.compareTo(pValue.end) < 0)
            {
                return this.end;
            } else
            {
                return pValue.end;
            } 
        } else
        {
            return null;
        }    	
    }

    //
    // Period rule [P-I]: Intersection
    //
    //   Pp INTERSECT Pq = [LATEST(start of Pp, start of Pq), EARLIEST(end of Pp, end of Pq))
    //
    public PeriodValue intersect(PeriodValue pValue)
    {
        if ((pValue.isNull()) || 
            (this.start.isNull()) || (this.end.isNull()) ||
            (pValue.start.isNull()) || (pValue.end.isNull()))
        {
            return null;
        }
        
        PeriodValue resultPeriod = null;
        if (!(((this.start.compareTo(pValue.end) >= 0)  ||
              (pValue.start.compareTo(this.end) >= 0)) ||
              ((pValue.start.compareTo(this.end) >= 0)  ||
               (this.start.compareTo(pValue.end) >= 0)) ))
        {
            // A new period copies the bounds, so later changes to either operand do not affect the
            // result. For example, [1,5) and [3,9) give [3,5).
            resultPeriod = new PeriodValue((PeriodType)this.getDataType());
            
            if (this.start.compareTo(pValue.start) >= 0)
            {
                resultPeriod.setStart(this.start);
            } else
            {
                resultPeriod.setStart(pValue.start);
            } 

            if (this.end.compareTo(pValue.end) <= 0)
            {
                resultPeriod.setEnd(this.end);
            } else
            {
                resultPeriod.setEnd(pValue.end);
            } 
        }
        return resultPeriod;        	
    }

    
    //
    // Period rule [P-D]: Difference (start)
    //
    //   Pp DIFFERENCE Pq = [EARLIEST(start of Pp, start of Pq), LATEST(start of Pp, start of Pq))
    //
    public DateTimeValue lDiffStart(PeriodValue pValue)
    {
            if ((pValue.isNull()) || 
                (this.start.isNull()) || (this.end.isNull()) ||
                (pValue.start.isNull()) || (pValue.end.isNull()))
            {
                return null;
            }
            
                // The left difference starts at this start only when this period begins before the
                // other; otherwise nothing lies to the left and the result is null.
                if (this.start.compareTo(pValue.start) < 0)
                {
                    return this.start;
                } else
                {
                    return null;
                } 
    }


    //
    // Period rule [P-D]: Difference (end)
    //
    //   Pp DIFFERENCE Pq = [EARLIEST(start of Pp, start of Pq), LATEST(start of Pp, start of Pq))
    //
    public DateTimeValue lDiffEnd(PeriodValue pValue)
    {
            if ((pValue.isNull()) || 
                (this.start.isNull()) || (this.end.isNull()) ||
                (pValue.start.isNull()) || (pValue.end.isNull()))
            {
                return null;
            }
            
                if (this.start.compareTo(pValue.start) < 0)
                {
                    return DateTimeValue.minimum(pValue.start, this.end);
                } else
                {
                    return null;
                } 
    }

    
    //
    // Period rule [P-D]: Difference
    //
    //   Pp DIFFERENCE Pq = [Earliest(start of Pp, start of Pq), Latest(start of Pp, start of Pq))
    //
    public PeriodValue lDiff(PeriodValue pValue) throws SQLException
    {
        if ((pValue.isNull()) || 
            (this.start.isNull()) || (this.end.isNull()) ||
            (pValue.start.isNull()) || (pValue.end.isNull()))
        {
            return null;
        }
        
        PeriodValue resultPeriod = null;
        if (!(((this.start.compareTo(pValue.end) >= 0)  ||
              (pValue.start.compareTo(this.end) >= 0)) ||
              ((pValue.start.compareTo(this.end) >= 0)  ||
               (this.start.compareTo(pValue.end) >= 0)) ))
        {
            // For overlapping periods where this one does not start earlier, an empty, non-null
            // period is returned rather than null. For example, [1,5) minus [3,9) gives [1,3).
            resultPeriod = new PeriodValue((PeriodType)this.getDataType());
            if (this.start.compareTo(pValue.start) < 0)
            {
                // Uses the checked setter. Since this start is strictly earlier, the 2FI00
                // exception cannot arise here.
                resultPeriod.set(this.start, pValue.start);
            } 
        }
        return resultPeriod; 
    }
    
    //
    // Period rule [P-D]: Right Difference (start)
    //
    //   Pp DIFFERENCE Pq = [EARLIEST(end of Pp, end of Pq), LATEST(end of Pp, end of Pq))
    //
    public DateTimeValue rDiffStart(PeriodValue pValue)
    {
            if ((pValue.isNull()) || 
                (this.start.isNull()) || (this.end.isNull()) ||
                (pValue.start.isNull()) || (pValue.end.isNull()))
            {
                return null;
            }
            
                if (this.end.compareTo(pValue.end) > 0)
                {
                    return pValue.end;
                } else
                {
                    return null;
                } 
    }


    //
    // Period rule [P-D]: Right Difference
    //
    //   Pp DIFFERENCE Pq = [Earliest(end of Pp, end of Pq), Latest(end of Pp, end of Pq))
    //
    public PeriodValue rDiff(PeriodValue pValue) throws SQLException
    {
        if ((pValue.isNull()) || 
            (this.start.isNull()) || (this.end.isNull()) ||
            (pValue.start.isNull()) || (pValue.end.isNull()))
        {
            return null;
        }
        
        PeriodValue resultPeriod = null;
        if (!(((this.start.compareTo(pValue.end) >= 0)  ||
              (pValue.start.compareTo(this.end) >= 0)) ||
              ((pValue.start.compareTo(this.end) >= 0)  ||
               (this.start.compareTo(pValue.end) >= 0)) ))
        {
            // Like lDiff, overlapping periods whose ends do not extend past the other's return an
            // empty, non-null period. For example, [3,9) minus [1,5) gives [5,9).
            resultPeriod = new PeriodValue((PeriodType)this.getDataType());
            if (this.end.compareTo(pValue.end) > 0)
            {
                resultPeriod.set(pValue.end, this.end);
            }
        }
        return resultPeriod; 
    }
    
    
    //
    // Period rule [P-D]: Right Difference (end)
    //
    //   Pp DIFFERENCE Pq = [EARLIEST(end of Pp, end of Pq), LATEST(end of Pp, end of Pq))
    //
    public DateTimeValue rDiffEnd(PeriodValue pValue)
    {
            if ((pValue.isNull()) || 
                (this.start.isNull()) || (this.end.isNull()) ||
                (pValue.start.isNull()) || (pValue.end.isNull()))
            {
                return null;
            }
            
                if (this.end.compareTo(pValue.end) > 0)
                {
                    return this.end;
                } else
                {
                    return null;
                } 
    }



    //
    // Period rule [P-U]: Union
    //
    //   Pp UNION Pq = { Pp + Pq if Pp OVERLAPS Pq OR Pp EQUALS Pq, 
    //                   undefined otherwise }; assume Pp precedes Pq
    //   (the union of two periods must also be a valid period, viz, both operand periods
    //    must be overlapping or otherwise combinable.)
    //
    public DateTimeValue unionStart(PeriodValue pValue)
    {
        if ((pValue.isNull()) || 
            (this.start.isNull()) || (this.end.isNull()) ||
            (pValue.start.isNull()) || (pValue.end.isNull()))
        {
            return null;
        }
        
        // Unlike intersection, touching periods also combine: [1,5) and [5,9) give a start of 1.
        if ((this.start.compareTo(pValue.start) <= 0) &&
            (this.end.compareTo(pValue.start) >= 0))
        {
            return this.start;
        } else if ((pValue.start.compareTo(this.start) <= 0) &&
                   (pValue.end.compareTo(this.start) >= 0))
        {
            return pValue.start;
        }
        
        return null;
    }


    //
    // Period rule [P-U]: Union
    //
    //   Pp UNION Pq = { Pp + Pq if Pp OVERLAPS Pq OR Pp EQUALS Pq, 
    //                   undefined otherwise }; assume Pp precedes Pq
    //   (the union of two periods must also be a valid period, viz, both operand periods
    //    must be overlapping or otherwise combinable.)
    //
    public DateTimeValue unionEnd(PeriodValue pValue)
    {
        if ((pValue.isNull()) || 
            (this.start.isNull()) || (this.end.isNull()) ||
            (pValue.start.isNull()) || (pValue.end.isNull()))
        {
            return null;
        }
        
        // [1,5) and [5,9) give an end of 9. Disjoint periods give null.
        if ((this.end.compareTo(pValue.end) >= 0) &&
            (this.start.compareTo(pValue.end) <= 0))
        {
            return this.end;
        } else if ((pValue.end.compareTo(this.end) >= 0) &&
                   (pValue.start.compareTo(this.end) <= 0))
        {
            return pValue.end;
        }
        
        return null;
    }

    //
    // Period rule [P-M]: The-Before/The-After
    //
    //   Pp MEETS Pq = { 1 if end of p has a value, and equals to start of Pq; otherwise 0 }; 
    //
    public Integer meets(PeriodValue pValue)
    {
        if ((pValue.isNull()) || 
            (this.start.isNull()) || (this.end.isNull()) ||
            (pValue.start.isNull()) || (pValue.end.isNull()))
        {
            return null;
        }
        
        if (this.end.compareTo(pValue.start) == 0)
        {
            return 1;
        }
        
        return 0;
    }

    //
    // Period rule [P-PR]: The-Before
    //
    //   Pp PRECEDES Pq = { true if Pp.END.DATE <= Pq.START.DATE; otherwise false }; 
    //
    public Boolean precedes(PeriodValue pValue)
    {
        if ((this.isNull()) || (pValue.isNull()) ||
            (this.start.isNull()) || (this.end.isNull()) ||
            (pValue.start.isNull()) || (pValue.end.isNull()))
        {
            return null;
        }
        
        // Since periods are half-open, a shared boundary counts as preceding: [1,5) precedes
        // [5,9).
        if (this.end.compareTo(pValue.start) <= 0)
        {
            return true;
        }
        
        return false;
    }
    
    //
    // Period rule [P-SU]: The-After
    //
    //   Pp SUCCEEDS Pq = { true if Pp.START.DATE >= Pq.END.DATE; otherwise false }; 
    //
    public Boolean succeeds(PeriodValue pValue)
    {
        if ((this.isNull()) || (pValue.isNull()) ||
            (this.start.isNull()) || (this.end.isNull()) ||
            (pValue.start.isNull()) || (pValue.end.isNull()))
        {
            return null;
        }
        
        if (this.start.compareTo(pValue.end) >= 0)
        {
            return true;
        }
        
        return false;
    }

    //
    // Period rule [P-IPR]: The-Just-Before
    //
    //   Pp IMMEDIATELY PRECEDES Pq = 
    //        { true if p's period end date/time = q's period start date/time; 
    //          false otherwise }; 
    //
    public Boolean immediatelyPrecedes(PeriodValue pValue)
    {
        if ((this.isNull()) || (pValue.isNull()) ||
            (this.start.isNull()) || (this.end.isNull()) ||
            (pValue.start.isNull()) || (pValue.end.isNull()))
        {
            return null;
        }
        
        if (this.end.compareTo(pValue.start) == 0)
        {
            return true;
        }

        return false;
    }

    //
    // Period rule [P-ISU]: The-Just-After
    //
    //   Pp IMMEDIATELY SUCCEEDS Pq = 
    //        { true if p's period start date/time = q's period end date/time; 
    //          false otherwise }; 
    //
    public Boolean immediatelySucceeds(PeriodValue pValue)
    {
        if ((this.isNull()) || (pValue.isNull()) ||
            (this.start.isNull()) || (this.end.isNull()) ||
            (pValue.start.isNull()) || (pValue.end.isNull()))
        {
            return null;
        }
        
        if (this.start.compareTo(pValue.end) == 0)
        {
            return true;
        }

        return false;
    }

    //
    // Period rule [P-O]: Overlaps
    //
    //   Pp OVERLAPS Pq <=> start of Pq < end of Pp AND start of Pp < end of Pq 
    //
    public Boolean overlaps(PeriodValue pValue)
    {
        if ((this.isNull()) || (pValue.isNull()) ||
            (this.start.isNull()) || (this.end.isNull()) ||
            (pValue.start.isNull()) || (pValue.end.isNull()))
        {
            return null;
        }
        
        // Strict comparisons, so periods that only meet do not overlap.
        if ((this.start.compareTo(pValue.end) < 0) && 
        		                      (pValue.start.compareTo(this.end) < 0))
        {
            return true;
        }
        return false;
    }


    //
    // Period rule [P-W]: Within
    //
    //   Pp WITHIN Pq <=> start of Pp >= start of Pq AND end of Pp <= end of Pq 
    //
    public Integer within(PeriodValue pValue)
    {
        if ((pValue.isNull()) || 
            (this.start.isNull()) || (this.end.isNull()) ||
            (pValue.start.isNull()) || (pValue.end.isNull()))
        {
            return null;
        }
        
        if ((this.start.compareTo(pValue.start) >= 0) &&
            (this.end.compareTo(pValue.end) <= 0))
        {
            return 1;
        }

        return 0;
    }


    //
    //  Period rule [P-L]: Last time point in a  period
    //
    //      p LAST = end of p - 1 <granularity>
    //
    public DateTimeValue last() throws SQLException
    {
        if ((this.isNull()) || (this.end.isNull()))
        {
            return null;
        }
     
    	// The end is exclusive, so the last point one granularity step before it is derived by
    	// prior().
    	return this.end.prior();
        
     }

    //
    // Period rule [P-N]: Normalize
    //
    //   Pp NORMALIZE Pq = { smallest period containing Pp and Pq,
    //                       if Pp and Pq overlap or meet,
    //                       undefined otherwise }; 
    //
    public PeriodValue normalize(PeriodValue pValue) throws SQLException
    {
        if ((pValue.isNull()) || 
            (this.start.isNull()) || (this.end.isNull()) ||
            (pValue.start.isNull()) || (pValue.end.isNull()))
        {
            return null;
        }
        
        // Holds when either start lies inside the other period, bounds included, so meeting
        // periods merge. For example, [1,5) and [5,9) give [1,9).
        if ((this.start.compareTo(pValue.start) >= 0 && this.start.compareTo(pValue.end) <= 0)
               || (pValue.start.compareTo(this.start) >= 0 && pValue.start.compareTo(this.end) <= 0))
        {
        	PeriodValue result = new PeriodValue((PeriodType)this.dataType);
        	result.set(DateTimeValue.minimum(this.start, pValue.start), DateTimeValue.maximum(this.end, pValue.end));
        	return result;
        } else
        {
            return null;
        }
    }

    @Override
    public void subtract(IValue value1, IValue value2) {
    	throw new UnsupportedOperationException();
    }
    
    @Override
    public void subtract(IValue value) {
    	start.subtract(value);
    	// The end is assigned in the constructor and never cleared, so this null test is always
    	// true and both bounds always shift.
    	if(end != null)
    		end.subtract(value);
    }

	@Override
	public void add(IValue value) {
		start.add(value);
    	if(end != null)
    		end.add(value);
	}
    
	@Override
	public int hashCode()
	{
    	// A constant hash keeps hashing consistent with equals, which compares bounds that can
    	// change. Every period therefore lands in the same hash bucket.
    	return 0;
	}

    @Override
    public boolean equals(Object obj)
    {
    	if(obj instanceof PeriodValue)
    	{
            PeriodValue pValue = (PeriodValue) obj;
            // Unlike equals(PeriodValue), which returns null here, an incomplete period never
            // equals anything, not even itself.
            if ((pValue.isNull()) || 
                (this.start.isNull()) || (this.end.isNull()) ||
                (pValue.start.isNull()) || (pValue.end.isNull()))
            {
                return false;
            }
            
            if ((this.start.compareTo(pValue.start) == 0) &&
                (this.end.compareTo(pValue.end) == 0))
            {
                return true;
            }
            
            return false;
    	}
        return super.equals(obj);
    }
    
	@Override
	public int compareTo(Object o)
	{
		// Orders by start only, so periods with the same start but different ends compare as 0. A
		// non-PeriodValue argument throws ClassCastException.
		return this.start.compareTo(((PeriodValue)o).getStart());
	}

    @Override
    public String getString()
    {
        StringBuilder builder = new StringBuilder();
        builder.append("(");
        builder.append(start.getString());
        builder.append(", ");
        builder.append(end.getString());
        builder.append(")");
        
        return builder.toString();
    }

    @Override
    public String toString()
    {
        return getString();
    }
    
    @Override
    public void restore(XQERestoreContext ctx, Element node)
    {
    }

    @Override
    public void persistAttributes(XQEPersistContext ctx)
    {
        super.persistAttributes(ctx);
    }
}
