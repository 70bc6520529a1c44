package com.norbevia.xqe.rsapi;

/**
 * The result set indices into a result set get encapsulated in this class.
 */
public class RSAPIEdgeElementPosition 
{
	/**
	 * Construct the element position
	 * 
	 * @param anEdgeRowset the rowset for the ordinal position
	 * @param aDataItemOrdinal the 0-based data item position on edge
	 */
	public RSAPIEdgeElementPosition(RSAPIEdgeRowset anEdgeRowset,
					   int aDataItemOrdinal)
	{
		edgeRowset = anEdgeRowset;

		dataItemOrdinal = aDataItemOrdinal;
	}
	
	/**
	 * The rowset on the edge for the ordinalPosition
	 */
	private RSAPIEdgeRowset edgeRowset = null;
	
	/**
	 * The 0-based data item position on the rowset
	 */	
	private int dataItemOrdinal = -1;
	
	
	/**
	 * @return The rowset on the edge for the ordinalPosition
	 */
	public RSAPIEdgeRowset getEdgeRowset()
	{
		return edgeRowset;
	}

	/**
	 * @return The data item ordinal position on the rowset
	 */
	public int getDataItemOrdinal()
	{
		return dataItemOrdinal;
	}
	
	/**
	 * @return A displayable string containing the position
	 */
	public String toString()
	{
		StringBuilder sb = new StringBuilder(getClass().getSimpleName());
		sb.append("(");
		// A null rowset is left out, giving "RSAPIEdgeElementPosition( dataItemOrdinal=2)".
		if (getEdgeRowset() != null)
		{
			sb.append(getEdgeRowset().toString());
		}
		sb.append(" ");
		sb.append("dataItemOrdinal");
		sb.append("=");
		sb.append(getDataItemOrdinal());
		sb.append(")");
		return sb.toString();
	}
	
}
