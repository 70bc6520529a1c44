package com.norbevia.xqe.rsapi;

/**
 * This class holds context information for rolling up RSAPI sets of
 * data. For example, if we have a simple set of Time.Year, Actual from 
 * Period Category, those rows (year, actual) need to be rolled up for
 * each quarter of the year for the QUARTER having years, actuals. This 
 * object holds the starting detail rowset row number and the rowset row 
 * number for this particular rollup.
 *
 */
public class RSAPIContextInformation implements Comparable<RSAPIContextInformation>
{
	
    /**
     * Detail row when we start the rollup. All rollups should be in group-contiguous blocks. 
     * Block start at some detail rowsetRowNumber and end at some other by the NEXT rollup's
     * starting detail rowsetRowNumber.
     */
	private Integer mStartingDetailRowNumber;
	
	/**
	 * The rowsetRowNumber associated with a gap or some other member rollup. The results will show that
	 * gap or other member *spanning* the values that may include 1 or many x-tabbed rows or columns in a
	 * simple set.
	 */
	private int mStartingRowsetRowNumber;
	
	/**
	 * Tabular row associated with this rollup context.
	 */
	private RSAPITabularRow mTabularRow;
 
	/**
	 * Orders contexts by starting detail row so rollup blocks can be processed in detail order.
	 * Both objects must have their detail row set, or unboxing throws NullPointerException.
	 */
	@Override
    public int compareTo(RSAPIContextInformation o)
	{
	    return getStartingDetailRowNumberAsInteger().compareTo(o.getStartingDetailRowNumberAsInteger());
	}
	
    /**
     * @param detailRowNumber
     *            detail row number where the rollup starts
     */
	public void setStartingDetailRowNumber(int detailRowNumber)
	{
		
		// Stored boxed so compareTo can use Integer.compareTo. It stays null until this setter
		// runs.
		mStartingDetailRowNumber = detailRowNumber;
	}
	
	/**
	 * @param rowNumber
	 *            rowset row number where the rollup starts
	 */
	protected void setRowsetRowNumber(int rowNumber)
	{
		
		mStartingRowsetRowNumber = rowNumber;
	}
	
	/**
	 * @param tabularRow
	 */
	protected void setTabularRow(RSAPITabularRow tabularRow)
	{
		mTabularRow = tabularRow;
	}
	public int getStartingDetailRowNumber()
	{
		
		// Unboxing throws NullPointerException if the detail row was never set.
		return mStartingDetailRowNumber;
	}
	
	protected Integer getStartingDetailRowNumberAsInteger()
	{
		
		return mStartingDetailRowNumber;
	}
	
	
	protected int getStartingRowsetRowNumber()
	{
		
		return mStartingRowsetRowNumber;
	}
	
	protected RSAPITabularRow getTabularRow()
	{
		
		return mTabularRow;
	}

	/**
	 * Copies references, not the tabular row itself: source and copy share one RSAPITabularRow.
	 * The source must have a detail row set.
	 */
	protected void copyFrom(RSAPIContextInformation source)
	{
		setTabularRow(source.getTabularRow());
		setStartingDetailRowNumber(source.getStartingDetailRowNumber());
		setRowsetRowNumber(source.getStartingRowsetRowNumber());
	}

}
