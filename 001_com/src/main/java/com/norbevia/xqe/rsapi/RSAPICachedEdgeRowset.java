package com.norbevia.xqe.rsapi;

import com.norbevia.xqe.xqejapi.IRSAPIEdgeRowset;

/**
 * A cached version of RSAPIEdgeRowset
 */
public class RSAPICachedEdgeRowset extends  RSAPIEdgeRowset implements IRSAPIEdgeRowset
{
    private int rowsetId;
    private String name;                    // Fully qualified name of the dimension.
    /**
     * -1 marks "no related rowset" for this and the following links; each link is replaced by the
     * related rowset's id only when one exists.
     */
    private int nestedRowset = -1;
    private int footerRowset = -1;         // Rowset containing the footer members of this rowset (the rowset id, not the rowset ordinal). -1 if this rowset has no footers.
    private int headerRowset = -1;         // Rowset containing the header members of this rowset (the rowset id, not the rowset ordinal). -1 if this rowset has no headers.
    private int siblingRowset = -1;        // Sibling rowset of this one (the rowset id, not the rowset ordinal).
    private int parentRowset = -1;         // Parent rowset of this one (the rowset id, not the rowset ordinal).
    private int numColumns;
    private boolean isTimeRowset;      // Returns true if the compounding dimensions of this rowset includes a time dimension.
    private boolean isMeasureRowset;
	private RSAPIColumn[] columns;  // array of column objects.
    private int numRows;                 // Number of rows in this rowset.

	public RSAPICachedEdgeRowset(RSAPIEdgeRowset edgeRowset) {
		super();
        // The id field is read directly since the source is an RSAPIEdgeRowset in this package.
        rowsetId = edgeRowset.mRowsetId;
        name = edgeRowset.getName();
        if (edgeRowset.getNestedRowset() != null) {
            this.nestedRowset = edgeRowset.getNestedRowset().mRowsetId;
        }
        if (edgeRowset.getFooterRowset() != null) {
            this.footerRowset = edgeRowset.getFooterRowset().mRowsetId;
        }
        if (edgeRowset.getHeaderRowset() != null) {
            this.headerRowset = edgeRowset.getHeaderRowset().mRowsetId;
        }
        if (edgeRowset.getSiblingRowset() != null) {
            this.siblingRowset = edgeRowset.getSiblingRowset().mRowsetId;
        }
        if (edgeRowset.getParentRowset() != null) {
            this.parentRowset = edgeRowset.getParentRowset().mRowsetId;
        }
        numColumns = edgeRowset.getNumColumns();
        isTimeRowset = edgeRowset.isTimeRowset();
        isMeasureRowset = edgeRowset.isMeasureRowset();
        // Sized from getNumColumns, so the source must return at least that many columns or the
        // loop throws ArrayIndexOutOfBoundsException.
        columns = new RSAPIColumn[numColumns];
        for (int i = 0; i < numColumns; i++) {
            // Each column is snapshotted too, so the cached rowset does not share column objects
            // with the source.
            columns[i] = new RSAPICachedColumn(edgeRowset.getColumns()[i]);
        }
        numRows = edgeRowset.getNumRows();
        
	}
	
	/**
	 * @see com.norbevia.xqe.xqejapi.IRSAPIEdgeRowset#getName()
	 */
	public String getName() {
		return name;
	}
    /**
     * Id of the nested rowset.
     * @return -1 if there are no nested rowsets.
     */
	public int getNestedRowsetID() {
		return nestedRowset;
	}

    /**
     * Rowset containing the footer members of this rowset. -1 if this rowset has no footers.
     */
	public int getFooterRowsetID() {
		return footerRowset;
	}

    /**
     * Rowset containing the header members of this rowset. -1 if this rowset has no headers.
     */
	public int getHeaderRowsetID() {
		return headerRowset;
	}

    /**
     * Sibling rowset of this one.
     */
	public int getSiblingRowsetID() {
		return siblingRowset;
	}

    /**
     * Parent rowset of this one.
     */
	public int getParentRowsetID() {
		return parentRowset;
	}
    /**
     * @see com.norbevia.xqe.xqejapi.IRSAPIEdgeRowset#getNumColumns()
     */
	public int getNumColumns() {
		return numColumns;
	}
    /**
     * Returns true if the compounding dimensions of this rowset includes a time dimension.
     */
    public boolean isTimeRowset() {
        return isTimeRowset;
    }
    /**
     * @see com.norbevia.xqe.xqejapi.IRSAPIEdgeRowset#getColumns()
     */
	public  RSAPIColumn[] getColumns() {
		return columns;
	}
    /**
     * @see com.norbevia.xqe.xqejapi.IRSAPIEdgeRowset#getNumRows()
     */
    public int getNumRows() {
        return numRows;
    }
    public boolean isMeasureRowset() {
        return isMeasureRowset;
    }
    /**
    * @see com.norbevia.xqe.xqejapi.IRSAPIEdgeRowset#getRowsetId()
    */
   public int getRowsetId() {
       return rowsetId;
   }

}
