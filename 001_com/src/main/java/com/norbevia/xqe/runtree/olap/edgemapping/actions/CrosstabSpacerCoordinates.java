/*
 * Holds where a crosstab spacer goes, as a position code plus one or two lists of neighbouring
 * RSAPIEdgeRowset objects. Callers fill it through setters, and validate checks that the position
 * and the lists agree. toString and dump render the same labels and rowset-id lists through
 * positionToString and rowseListToString. equals and hashCode work from the position and the list
 * contents, and the hash is computed once and cached.
 */
package com.norbevia.xqe.runtree.olap.edgemapping.actions;

import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.rsapi.RSAPIEdgeRowset;
import com.norbevia.xqe.runtree.olap.edgemapping.OLAPEdgeMappingException;
import com.norbevia.xqe.trace.XQETrace;

import java.util.List;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;

/** As part of crosstab spacing, CrosstabSpacerCoordinates describes the coordinates of a RSAPI
 *  spacer. It is described in terms of neighbor rowsets.
 *  <br>
 *  <br>
 *  {@link CrosstabSpacerCoordinates#position} can have the following values: 
 *  <ul>
 *  <li>AFTER.
 *  <li>BEFORE.
 *  <li>BETWEEN.
 *  <li>BENEATH.
 *  <li>ABOVE.
 * </ul>
 *  When {@link CrosstabSpacerCoordinates#position} is {@link #BETWEEN},
 *  {@link CrosstabSpacerCoordinates#neighborList2} contains the second group of neighbors.
 */
public class CrosstabSpacerCoordinates
{
    /**
     * Separates rowset ids inside a list and the first list from the second, so ids 3 and 4 print
     * as 3 ,4.
     */
    private static final String SPACE_COMMA = " ,";
    private static final String CLOSE_PARENTHESIS = ")";
    private static final String OPEN_PARENTHESIS = "(";
    private static final String ROWSET_ID2 = "rowsetId2";
    private static final String ROWSET_ID1 = "rowsetId1";
    private static final String ROWSET_ID = "rowsetId";
    /** Not set/known by the CrosstabSpacerCoordinates */
    public static final int UNKNOWN = -1;
    /** CrosstabSpacerCoordinates is after the rowsets in {@link #neighborList1} */
    public static final int AFTER = 0;
    /** CrosstabSpacerCoordinates is before the rowsets in {@link #neighborList1} */
    public static final int BEFORE = 1;
    /** CrosstabSpacerCoordinates is between the rowsets in 
     *  {@link #neighborList1} and {@link #neighborList2} */
    public static final int BETWEEN = 2;
    /** CrosstabSpacerCoordinates is above */
    public static final int ABOVE = 3;
    /** CrosstabSpacerCoordinates is beneath */
    public static final int BENEATH = 4;
    /** CrosstabSpacerCoordinates is between the rowsets in {@link #neighborList1} and 
     *  (to be after) the first rowset in {@link #neighborList2}*/
    public static final int BETWEEN_AFTER = 21;
    /** CrosstabSpacerCoordinates is between the rowsets in {@link #neighborList1} and 
     *  (to be before) the last rowset in {@link #neighborList2}*/
    public static final int BETWEEN_BEFORE = 22;

    /**
     * Starts as UNKNOWN, which validate rejects, so a position must be set before the coordinates
     * can pass validation.
     */
    private int position         = UNKNOWN;
    private List<RSAPIEdgeRowset> neighborList1 = null;
    private List<RSAPIEdgeRowset> neighborList2 = null;
    /**
     * Integer.MIN_VALUE marks the hash as not yet computed; hashCode never caches that value
     * itself.
     */
    private int hashCode		 = Integer.MIN_VALUE;

    public int getPosition()
    {
        return position;
    }

    public void setPosition(int aPosition)
    {
        position = aPosition;
    }

    /** The first list of neighbors of the CrosstabSpacerCoordinates */
    public List<RSAPIEdgeRowset> getNeighborList1()
    {
        return neighborList1;
    }

    public void setNeighborList1(List<RSAPIEdgeRowset> aNeighborList)
    {
        neighborList1 = aNeighborList;
    }

    public List<RSAPIEdgeRowset> getNeighborList2()
    {
        return neighborList2;
    }

    public void setNeighborList2(List<RSAPIEdgeRowset> aNeighborList)
    {
        neighborList2 = aNeighborList;
    }

    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder(CrosstabSpacerCoordinates.class.getSimpleName());

        sb.append(OPEN_PARENTHESIS);
        sb.append(positionToString());
        sb.append(": ");

        // The first list is labelled rowsetId1 only when a second list is also present. Example:
        // AFTER with rowsets 3 and 4 in the first list prints CrosstabSpacerCoordinates(AFTER:
        // rowsetId(3 ,4)).
        if (neighborList1 != null && neighborList2 != null)
        {
            sb.append(ROWSET_ID1);
            rowseListToString(sb, neighborList1);
        }
        else if (neighborList1 != null)
        {
            sb.append(ROWSET_ID);
            rowseListToString(sb, neighborList1);
        }
        if (neighborList2 != null)
        {
            sb.append(SPACE_COMMA);
            sb.append(ROWSET_ID2);
            rowseListToString(sb, neighborList2);
        }       
        sb.append(CLOSE_PARENTHESIS);
        return sb.toString();
    }

    /**
     * Appends the ids in list order inside parentheses; an empty list gives ().
     */
    private void rowseListToString(StringBuilder sb, List<RSAPIEdgeRowset> rowsetList)
    {
        sb.append(OPEN_PARENTHESIS);
        for (int i = 0; i < rowsetList.size(); i++)
        {
            sb.append(rowsetList.get(i).getRowsetId());
            if (i < rowsetList.size() - 1)
            {
                sb.append(SPACE_COMMA);
            }
        }
        sb.append(CLOSE_PARENTHESIS);
    }

    private String positionToString()
    {
        // A position without a case here is an internal error, so printing or dumping it throws.
        switch (position)
        {
            case UNKNOWN    :
                return "UNKNOWN";
            case AFTER      :
                return "AFTER";
            case BEFORE     :
                return "BEFORE";
            case BETWEEN    :
                return "BETWEEN";
            case ABOVE      :
                return "ABOVE";
            case BENEATH    :
                return "BENEATH";
            case BETWEEN_AFTER :
                return "BETWEEN_AFTER";
            case BETWEEN_BEFORE :
                return "BETWEEN_BEFORE";
            default         :
            {
                throw new OLAPEdgeMappingException(XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL, "position?");
            }
        }       
    }

    public void dump(XQETrace trace)
    {
        trace.beginElement(this.getClass().getSimpleName(), -1);
        trace.attribute("position", positionToString());
        
        // Uses the same labels as toString as attribute names: rowsetId1 and rowsetId2 when both
        // lists exist, and rowsetId when only the first exists.
        if (neighborList1 != null && neighborList2 != null)
        {
            StringBuilder sb = new StringBuilder();
            rowseListToString(sb, neighborList1);
            trace.attribute(ROWSET_ID1, sb.toString());
        }
        else if (neighborList1 != null)
        {
            StringBuilder sb = new StringBuilder();
            rowseListToString(sb, neighborList1);
            trace.attribute(ROWSET_ID, sb.toString());
        }
        if (neighborList2 != null)
        {
            StringBuilder sb = new StringBuilder();
            rowseListToString(sb, neighborList2);
            trace.attribute(ROWSET_ID2, sb.toString());
        }
        trace.endElement();
    }
    
    /** Validates the configuration of the CrosstabSpacerCoordinates*/
    public boolean validate()
    {
    	// BENEATH is accepted whatever the lists hold.
    	if(position == BENEATH)
    	{
    		return true;
    	}
    	
    	// Only codes AFTER through ABOVE (0 to 3) go on; UNKNOWN, BETWEEN_AFTER and BETWEEN_BEFORE
    	// return false here.
    	if(position < 0 || position > ABOVE)
    	{
    		return false;
    	}
    	
    	if(neighborList1 == null || neighborList1.isEmpty())
    	{
    		return false;
    	}
    	   	
    	// BETWEEN needs a non-empty second list. Every other position must have no second list at
    	// all, so even an empty but non-null second list makes AFTER invalid.
    	if(position == BETWEEN && (neighborList2 == null || neighborList2.isEmpty()))
    	{
    		return false;
    	}
    	
    	if(position != BETWEEN && (neighborList2 != null))
    	{
    		return false;
    	}
    	
    	return true;
    }
    
    @Override
	public boolean equals(final Object other)
	{
		if (this == other) return true;
		// null fails the instanceof test, so equals(null) returns false.
		if (false == (other instanceof CrosstabSpacerCoordinates)) return false;
		final CrosstabSpacerCoordinates otherCoord = (CrosstabSpacerCoordinates) other;
		EqualsBuilder eb = new EqualsBuilder();
		// Lists are first compared only by presence, so the loops below can index the other
		// object's lists knowing they exist.
		eb.append(this.getPosition(), otherCoord.getPosition());
		eb.append(this.getNeighborList1() != null, otherCoord.getNeighborList1() != null);
		eb.append(this.getNeighborList2() != null, otherCoord.getNeighborList2() != null);
		
		if (eb.isEquals() == false)
		{
			return false;
		}
		eb = new EqualsBuilder();
        if(this.getNeighborList1() != null)
        {
            // Sizes must match before the element loop, which compares rowsets pairwise in order
            // using their own equals.
            eb.append(this.getNeighborList1().size(), otherCoord.getNeighborList1().size());
            if (eb.isEquals() == false) return false;

            for (int i = 0; i < this.getNeighborList1().size(); i++)
            {
                eb.append(this.getNeighborList1().get(i), otherCoord.getNeighborList1().get(i));
                if (eb.isEquals() == false) return false;
            }
        }
		eb = new EqualsBuilder();
        if(this.getNeighborList2() != null)
        {
            eb.append(this.getNeighborList2().size(), otherCoord.getNeighborList2().size());   
            if (eb.isEquals() == false) return false;
            
            for (int i = 0; i < this.getNeighborList2().size(); i++)
            {
                eb.append(this.getNeighborList2().get(i), otherCoord.getNeighborList2().get(i));
                if (eb.isEquals() == false) return false;
            }            
        }

		return true;
	}

	@Override
	public int hashCode()
	{
		// Computed on the first call; later calls return the stored value.
		if (hashCode != Integer.MIN_VALUE)
		{
			return hashCode;
		}

		HashCodeBuilder hcb = new HashCodeBuilder();
		// Only the position and the rowsets in list order feed the hash; list lengths are not
		// added separately.
		hcb.append(this.getPosition());
		
        if(this.getNeighborList1() != null)
        {
            for (int i = 0; i < this.getNeighborList1().size(); i++)
            {
                hcb.append(this.getNeighborList1().get(i));
            }
        }
        if(this.getNeighborList2() != null)
        {
            for (int i = 0; i < this.getNeighborList2().size(); i++)
            {
                hcb.append(this.getNeighborList2().get(i));
            }
        }

		hashCode = hcb.toHashCode();
		// A computed MIN_VALUE is mapped to 0 so it cannot be mistaken for the not-computed
		// marker.
		if (hashCode == Integer.MIN_VALUE)
		{
			hashCode = 0;
		}

		return hashCode;
	}

}
