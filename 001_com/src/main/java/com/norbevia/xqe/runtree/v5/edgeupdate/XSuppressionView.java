/*
 * Decides which rows and columns of a V5 result set survive suppression, using a boolean view per
 * axis in which true marks an entry to drop. For value-based suppression the constructor taking
 * the axis ordering sizes the views, setupValueBasedSuppression fills them with true, and
 * buildSuppressedAxis walks the base cells (crosstab) or the single edge (list) and flips each
 * entry to false once a kept value is found. For ordinal-based suppression the two-argument
 * constructor creates one all-false view per edge, and setupOrdinalBasedSuppression flips the
 * listed ordinals to true. Both paths end by creating suppressed edge objects that read these
 * views, then ask the result set to renumber ordinals.
 */
package com.norbevia.xqe.runtree.v5.edgeupdate;

import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.config.XQEConfiguration;
import com.norbevia.xqe.config.XQEConfigurationManager;
import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.data.values.NumericValue;
import com.norbevia.xqe.data.values.RowValue;
import com.norbevia.xqe.data.values.Value;
import com.norbevia.xqe.resultset.interfaces.ICell;
import com.norbevia.xqe.resultset.interfaces.IScrollableIterator;
import com.norbevia.xqe.resultset.interfaces.IV5ResultSet;
import com.norbevia.xqe.resultsets.ContextBase;
import com.norbevia.xqe.resultsets.ContextMember;
import com.norbevia.xqe.resultsets.ContextValue;
import com.norbevia.xqe.rsapi.RSAPIDataItem;
import com.norbevia.xqe.rsapi.RSAPIEdge;
import com.norbevia.xqe.rsapi.RSAPIEdgeRowset;
import com.norbevia.xqe.rsapi.RSAPIRowset;
import com.norbevia.xqe.rsapi.RSAPIUsage;
import com.norbevia.xqe.runtree.XIterator;
import com.norbevia.xqe.runtree.XScrollableCellIterator;
import com.norbevia.xqe.util.pool.XQEIntegerPool;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

final class XSuppressionView {

    /**
     * Edges in base result set order; axisOrdering maps display positions to indexes in this
     * array: 0 is the column edge, 1 the row edge and 2 the cell edge when present.
     */
    private RSAPIEdge[] mEdges;
    private int[] axisOrdering;
    private int mNumEdges;
    private boolean isColumnMajorOrder;
    private long mNumRows;
    private long mNumColumns;

    /**
     * Value-based views: true means suppress, false means keep. For a single-edge list,
     * mColumnsView holds one entry per list row and mRowsView stays null.
     */
    private boolean[] mColumnsView;
    private boolean[] mRowsView;

    /**
     * Used only by the ordinal-based path: original edge sizes, sizes after suppression, and
     * per-edge views in which true marks a suppressed ordinal.
     */
    private long[] mNumEdgeRows;
    private long[] mUpdatedNumEdgeRows;
    private boolean[][] mEdgesView;

    /**
     * Value-based counters of kept columns and rows; they start at zero and are raised once for
     * each entry flipped to false.
     */
    private long mUpdatedNumCol;
    private long mUpdatedNumRo;
    private long cellEdgeSize;

    /**
     * When false, the row axis had no suppression spec, so setupColumnCrosstab reads every row's
     * cells instead of skipping suppressed rows.
     */
    boolean isRowsViewSetup;
    private boolean mHasMeasureRowset;
    /**
     * Replaced by the configuration value on every call to setUpListSuppressionView; true lets
     * rows with no measure columns be kept when isRowWithoutMeasure accepts them.
     */
    private boolean keepHeaderFooterWithoutMeasures = true;

    /**
     * Value-based setup. Edge sizes are longs from the base result set but the views are
     * int-indexed arrays, so sizes are cast. Views are allocated here with default false entries
     * and are filled by setupValueBasedSuppression.
     */
    XSuppressionView(IV5ResultSet baseResultSet, RSAPIEdge[] edges, int[] aAxisOrdering, boolean bIsColumnMajorOrder, boolean hasMeasureRowset)
    {
        mEdges = edges;
        mNumEdges = mEdges.length;
        isRowsViewSetup = true;
        axisOrdering = aAxisOrdering;
        isColumnMajorOrder = bIsColumnMajorOrder;
        mHasMeasureRowset = hasMeasureRowset;

        mNumEdgeRows = new long[mNumEdges];
        for (int i = 0; i < mNumEdges; i++)
            mNumEdgeRows[i] = baseResultSet.getV5EdgeSize(mEdges[i]);

        // A list has one edge, and its rows are tracked in the columns view; the row view is left
        // null.
        if (mNumEdges == 1) {
            setNumRows(mNumEdgeRows[axisOrdering[0]]);
            setColumnsView(new boolean[(int) getNumRows()]);
        } else {
            setNumRows(mNumEdgeRows[axisOrdering[1]]);
            setNumColumns(mNumEdgeRows[axisOrdering[0]]);
            // The cell edge size is recorded for callers; a two-edge crosstab stores 0.
            if (mEdges.length > 2)
                setCellEdgeSize(mNumEdgeRows[axisOrdering[2]]);
            else
                setCellEdgeSize(0);
            setRowsView(new boolean[(int) getNumRows()]);
            setColumnsView(new boolean[(int) getNumColumns()]);
        }
    }

    /**
     * Ordinal-based setup: each edge starts unsuppressed, with an all-false view and an updated
     * size equal to its full size; decrementNumEdgeRows lowers the size as ordinals are
     * suppressed.
     */
    XSuppressionView(IV5ResultSet baseResultSet, RSAPIEdge[] edges){

        mEdges = edges;
        mNumEdges = mEdges.length;
        mNumEdgeRows = new long[mNumEdges];
        mUpdatedNumEdgeRows = new long[mNumEdges];
        mEdgesView = new boolean[mNumEdges][];
        for (int i =0; i < mNumEdges; i++){
            mNumEdgeRows[i] = baseResultSet.getV5EdgeSize(mEdges[i]);
            mUpdatedNumEdgeRows[i] = mNumEdgeRows[i];
            setEdgeView(i, new boolean[(int)mNumEdgeRows[i]]);
        }
    }

    public long getNumEdgeRows(int edgeOrdinal) {
        return mNumEdgeRows[edgeOrdinal];
    }

    /**
     * Called once per newly suppressed ordinal; setupOrdinalBasedSuppression compares the result
     * with getNumEdgeRows to decide whether an edge needs a SuppressedEdge.
     */
    public void decrementNumEdgeRows(int edgeOrdinal){
        mUpdatedNumEdgeRows[edgeOrdinal]--;
    }

    public long getUpdatedNumEdgeRows(int edgeOrdinal) {
        return mUpdatedNumEdgeRows[edgeOrdinal];
    }

    public void setNumRows(long numRows){
        mNumRows = numRows;
    }

    public long getNumRows(){
        return mNumRows;
    }

    public void setUpdatedNumCol(long updatedNumCol){
        mUpdatedNumCol = updatedNumCol;
    }

    public long getUpdatedNumCol(){
        return mUpdatedNumCol;
    }

    public void setNumColumns(long numColumns){
        mNumColumns = numColumns;
    }

    public long getNumColumns(){
        return mNumColumns;
    }

    public void setUpdatedNumRow(long updatedNumRo){
        mUpdatedNumRo = updatedNumRo;
    }

    public long getUpdatedNumRow(){
        return mUpdatedNumRo;
    }

    /*
        Finds the suppression specs for the row and column axes and
        builds the rows and columns views of the crosstab.
    */
    void setUpCrosstabView(
            AbstractXV5EdgeUpdateResultSet resultset,
            List<XSuppressSpec> suppressSpecs,
            boolean checkForSpacers)
    {
        XScrollableCellIterator baseCellIterator = resultset.getBaseCellIterator();
        XSuppressSpec suppressSpecRowAxe = null;
        XSuppressSpec suppressSpecColumnAxe = null;

        // Specs for any other edge are ignored. If several specs name the same axis, the last one
        // in the list wins.
        for(XSuppressSpec suppressSpec : suppressSpecs) {
            int edgeNum = suppressSpec.getEdgeNum();

            // we cannot deal with edges other than the rows and columns (ie: axis 0 and 1)
            if (edgeNum == axisOrdering[1])
                suppressSpecRowAxe = suppressSpec;
            else if (edgeNum == axisOrdering[0])
                suppressSpecColumnAxe = suppressSpec;

        }

        // Without spacer checks the iterator stays null, and the setup methods then skip the
        // spacer test.
        IScrollableIterator edgeIterator = null;
        if(checkForSpacers)
            edgeIterator = resultset.getScrollableV5EdgeIterator(mEdges[axisOrdering[1]]);
        // Rows must be set up before columns, because setupColumnCrosstab skips cells in rows
        // already marked for suppression.
        setupRowsCrosstab(baseCellIterator, edgeIterator, suppressSpecRowAxe);
        if(checkForSpacers)
            edgeIterator = resultset.getScrollableV5EdgeIterator(mEdges[axisOrdering[0]]);
        setupColumnCrosstab(baseCellIterator, edgeIterator, suppressSpecColumnAxe);

    }

    /*
    	Set and get operations for both rows and columns.
    */
    public void setColumnsView(boolean[] columnsView){
        mColumnsView = columnsView;
    }

    public boolean[] getColumnsView(){
        return mColumnsView;
    }

    public void setRowsView(boolean[] rowsView){
        mRowsView = rowsView;
    }

    public boolean[] getRowsView(){
        return mRowsView;
    }

    /**
     * Used only by the ordinal-based constructor; mEdgesView is null under the other constructor.
     */
    public void setEdgeView(int edgeOrdinal, boolean[] edgeView){
        mEdgesView[edgeOrdinal] = edgeView;
    }

    public boolean[] getEdgeView(int edgeOrdinal){
        return mEdgesView[edgeOrdinal];
    }

    public void setCellEdgeSize(long nCellEdgeSize)
    {
        cellEdgeSize = nCellEdgeSize;
    }

    public long getCellEdgeSize()
    {
        return cellEdgeSize;
    }

    public int getNumEdges(){
        return mNumEdges;
    }

    /**
     * Keeps row i (view false, counter up) as soon as one of its cells passes testMeasureValue. A
     * row whose cells are all suppressible stays true. Rows reported as spacers by
     * rowHasNoCellValueSpacer are always kept.
     */
    private void setupRowsCrosstab(XScrollableCellIterator baseCellIterator, IScrollableIterator baseRowIterator, XSuppressSpec suppressSpec) {
        // no suppression required - we're done.
        if (suppressSpec == null) {
            isRowsViewSetup = false;
            return;
        }

        if (getNumColumns() == 0) {
            // special case - since there are no columns in the crosstab we cannot
            // suppress only cells based on a range of measure values.
            // therefore suppress entire row
            setupRowsForEmptyColumnCrosstab(baseCellIterator, baseRowIterator, suppressSpec);
            return;
        }
        if (getNumRows() == 0) {
            return;
        }
        // The views stay all true here, and no rows are counted as kept.
        if (!mHasMeasureRowset)
            return; // no measures to suppress on those rows
        int index = 0;
        
        for (int i = 0; i < getNumRows(); i++) {
        	if (baseRowIterator != null && rowHasNoCellValueSpacer(baseRowIterator, i) == true) {
                getRowsView()[i] = false;
                setUpdatedNumRow(getUpdatedNumRow() + 1);
        		continue;
        	}

        	//point the base iterator at the first cell in the row;
            index = 0;
            // Cells are stored in one flat ordinal space. Row-major example with 3 columns: row 2
            // starts at 6 and steps by 1 (6, 7, 8). Column-major with 4 rows: row 2 starts at 2
            // and steps by 4 (2, 6, 10).
            if (isColumnMajorOrder) {
                index = i;
            } else {
                index = i * (int)getNumColumns();
            }

            for (int j = 0; j < getNumColumns(); j++) {
                ICell cell = baseCellIterator.byOrdinal(index);

                // need to locate the next cell in the row;
                if(isColumnMajorOrder== true) {
                    index = index + (int)getNumRows();
                } else {
                    index++;
                }

                // ContextValue wraps the actual value, so it is unwrapped first. A missing cell
                // leaves val null, which testMeasureValue judges by the nulls flag.
                Value val = null;
                if (cell != null) {
                    if(cell.getValue() instanceof ContextValue) {
                        val = (Value)((ContextValue)cell.getValue()).getValue();
                    } else {
                        val = (Value)cell.getValue();
                    }
                }

                // One kept cell is enough to keep the row, so the rest of the row is not read.
                if (testMeasureValue(val, suppressSpec) == false) {
                    getRowsView()[i] = false;
                    setUpdatedNumRow(getUpdatedNumRow() + 1);
                    break;
                }
            }

        }
    }
    
    /**
     * With no column edge there is one cell per row, so cell ordinal and row ordinal match. This
     * path runs even when there is no measure rowset.
     */
    private void setupRowsForEmptyColumnCrosstab(XScrollableCellIterator baseCellIterator, IScrollableIterator baseRowIterator, XSuppressSpec suppressSpec) {
    	int index = 0;
        for (int i = 0; i < getNumRows(); i++) {
        	if (baseRowIterator != null && rowHasNoCellValueSpacer(baseRowIterator, i) == true) {
                getRowsView()[i] = false;
                setUpdatedNumRow(getUpdatedNumRow() + 1);
                // The ordinal still advances past a spacer row so that later rows keep reading
                // their own cell.
                index++;
        		continue;
        	}
            ICell cell = baseCellIterator.byOrdinal(index);
            Value val = null;
            if (cell != null) {
                if(cell.getValue() instanceof ContextValue) {
                    val = (Value)((ContextValue)cell.getValue()).getValue();
                } else {
                    val = (Value)cell.getValue();
                }
            }
            index++;
            if (testMeasureValue(val, suppressSpec) == false) {
                getRowsView()[i] = false;
                setUpdatedNumRow(getUpdatedNumRow() + 1);
            }
        }
    }

    /**
     * Mirror of setupRowsCrosstab for columns. A column is kept once a cell in a row that is not
     * itself suppressed passes testMeasureValue. This stops a column from being kept only because
     * of values in rows that are being dropped.
     */
    private void setupColumnCrosstab(XScrollableCellIterator baseCellIterator, IScrollableIterator baseColumnIterator, XSuppressSpec suppressSpec)
    {
    	// no suppression required - we're done.
        if (suppressSpec == null) {
            return;
        }
        
        if (getNumColumns() == 0) {
            return;
        }
        if (getNumRows() == 0) {
        	// special case - since there are no rows in the crosstab we cannot
            // suppress only cells based on a range of measure values.
            // therefore suppress entire column
        	setupColumnForEmptyRowCrosstab(baseCellIterator, suppressSpec);
        	return;
        }
        if (!mHasMeasureRowset)
            return;

        int index = 0;
        // Column-major with 4 rows: column 1 starts at 4 and steps by 1. Row-major with 3 columns:
        // column 1 starts at 1 and steps by 3 (1, 4, 7).
        for (int j = 0; j < getNumColumns(); j++) {
        	if (baseColumnIterator != null && rowHasNoCellValueSpacer(baseColumnIterator, j) == true) {
                getColumnsView()[j] = false;
                setUpdatedNumCol(getUpdatedNumCol() + 1);
        		continue;
        	}

            // point the base iterator at the first cell in the column
            index = 0;
            if (isColumnMajorOrder) {
                index = j * (int)getNumRows();
            } else {
                index = j;
            }
            for (int i = 0; i < getNumRows(); i++) {

                // The index must still advance over a skipped cell, or every later cell in the
                // column would be read from the wrong row.
                if (isRowsViewSetup && getRowsView()[i] == true) {
                    // need to locate the next cell in the column;
                    if(isColumnMajorOrder== true) {
                       index ++;
                    } else {
                        index += (int)getNumColumns();
                    }
                    continue;
                }

                ICell cell = baseCellIterator.byOrdinal(index);

                // need to locate the next cell in the column;
                if(isColumnMajorOrder== true) {
                    index ++;
                } else {
                    index += (int)getNumColumns();
                }

                Value val = null;
                if (cell != null) {
                    if(cell.getValue() instanceof ContextValue) {
                        val = (Value)((ContextValue)cell.getValue()).getValue();
                    } else {
                        val = (Value)cell.getValue();
                    }
                }

                if (testMeasureValue(val, suppressSpec) == false) {
                    getColumnsView()[j] = false;
                    setUpdatedNumCol(getUpdatedNumCol() + 1);
                    break;
                }
            }
        }
    }

    /**
     * With no row edge there is one cell per column at ordinal equal to the column index. Spacers
     * are not checked here.
     */
    private void setupColumnForEmptyRowCrosstab(XScrollableCellIterator baseCellIterator, XSuppressSpec suppressSpec) {
        int index = 0;
        for (int i = 0; i < getNumColumns(); i++) {
            ICell cell = baseCellIterator.byOrdinal(index);
            Value val = null;
            if (cell != null) {
                if(cell.getValue() instanceof ContextValue) {
                    val = (Value)((ContextValue)cell.getValue()).getValue();
                } else {
                    val = (Value)cell.getValue();
                }
            }
            index++;
            if (testMeasureValue(val, suppressSpec) == false) {
                getColumnsView()[i] = false;
                setUpdatedNumCol(getUpdatedNumCol() + 1);
            }
        }
    }
    /*
    	Compare value with expected to determine
    	if the value should be suppressed or not.
    */
    boolean testMeasureValue( Value value, XSuppressSpec suppressSpec )
    {
        if (value == null && suppressSpec.mNulls){
            return true;
        }else if (value == null && suppressSpec.mNulls == false){
            return false;
        }
        if(value.isNA() == true || value.isError() == true || value.isSecurityViolation() == true) {
            return false;
        }
        if (value.isNull() && suppressSpec.mNulls)
            return true;

        if (value.isDivByZero() && suppressSpec.mDivByZero)
            return true;

        if (value.isOverflow() && suppressSpec.mOverflow)
            return true;

        if (suppressSpec.mZero ){
            if ( value.isNumeric() )
                return ((NumericValue)value).isZero();
        }

        //keep value
        return false;
    }

    /*
        Builds the view of the single list edge from the suppression
        spec of edge 0.
    */
    void setUpListSuppressionView(AbstractXV5EdgeUpdateResultSet resultset, List<XSuppressSpec> suppressSpecs)
    {
        XQEConfiguration config = XQEConfigurationManager.getInstance().getConfiguration(ServiceEnumeration.XQE);
        keepHeaderFooterWithoutMeasures = config.getBooleanProperty("queryPlanning.keepHeaderFooterWithoutMeasures[@enabled]",true);

        // key = local rowset id of the empty header or footer.
        // value = local rowset id of the parent rowset.
        Map<Integer, Integer> mEmptyHeaderOrFooterWithParentRowsets = null;

        XSuppressSpec suppressSpecAxe0 = null;

        for(XSuppressSpec suppressSpec : suppressSpecs) {
            int edgeNum = suppressSpec.getEdgeNum();

            // suppression of any other axis is not currently supported for lists
            if(edgeNum == 0) {
                suppressSpecAxe0 = suppressSpec;
            } else {
                return;
            }

        }
        // keep track of the empty headers or footers and their parentRowsets
        mEmptyHeaderOrFooterWithParentRowsets = new HashMap<Integer, Integer>();
        // Only header or footer rowsets with no columns and a parent rowset are recorded, keyed by
        // their own rowset id.
        for(int inx = 0; inx < mEdges[0].getNumRowsets(); inx++){
            RSAPIEdgeRowset rowset = mEdges[0].getRowset(inx);
            if(( rowset.isFooterRowset() || rowset.isHeaderRowset() ) && rowset.getNumColumns() == 0
                    && rowset.getParentRowset() != null){
            	Integer emptyHeaderFooterId = XQEIntegerPool.getInteger(rowset.getRowsetId()); 	
            	Integer rowsetParentId = XQEIntegerPool.getInteger(rowset.getParentRowset().getRowsetId());
                mEmptyHeaderOrFooterWithParentRowsets.put(emptyHeaderFooterId, rowsetParentId);
            }
        }
        int parentRowIndex = -1;
        XIterator baseIterator = resultset.getV5EdgeIterator(mEdges[0]);

        try
        {
            for(int index = 0; index < getNumRows(); index++) {
                RowValue row = (RowValue)baseIterator.next();

                if (row == null) {
                    break;
                }

                boolean isEmptyHeaderOrFooterWithParentRowsets = false;
                // A summary row with a column from a recorded rowset becomes the pending row, and
                // its index is kept in parentRowIndex until a later row decides it.
                if( row.isSummary() && mEmptyHeaderOrFooterWithParentRowsets.size() != 0){
                    for(int inx = 0; inx < row.getNumColumns(); inx++){
                        ContextBase col = (ContextBase)row.getColumn(inx);
                        if( col.getRowset() != null) {
                            Integer id = XQEIntegerPool.getInteger(col.getRowset().getRowsetId());
                            if(mEmptyHeaderOrFooterWithParentRowsets.containsKey(id)){
                                parentRowIndex = index;
                                isEmptyHeaderOrFooterWithParentRowsets = true;
                            }
                        }
                    }
                }

                // Stays true only when no column is a measure. Only the first measure that passes
                // testMeasureValue matters, because the loop breaks after keeping the row.
                boolean rowWithoutValue = true;
                for ( int i = 0; i < row.getNumColumns(); i++) {
                    IValue value =row.getColumn(i);
                    if(isColumnValueMeasure(value)){
                        rowWithoutValue = false;
                        Value val = (Value)((ContextValue)value).getValue();

            	        if (testMeasureValue(val, suppressSpecAxe0) == false) {
                            // The recorded header row itself is not kept or counted here. It is
                            // kept and counted only on the path below that keeps it because of a
                            // child.
                            if(parentRowIndex != index){
                                getColumnsView()[index] = false;
                                setUpdatedNumRow(getUpdatedNumRow() + 1);
                            }
                            // Suppress the header parent with it's child
                            if(index != parentRowIndex && mEmptyHeaderOrFooterWithParentRowsets.size() != 0 && parentRowIndex != -1){
                                getColumnsView()[parentRowIndex] = false;
                                setUpdatedNumRow(getUpdatedNumRow() + 1);
                                parentRowIndex = -1;
                            }
                            break;
                        }
                    }

            	}
                // A row with no measures cannot be judged by value. If it is the pending empty
                // header or footer, it is kept at once. Otherwise it is kept only when the
                // configuration allows it and isRowWithoutMeasure returns true.
                if(rowWithoutValue){
                    if(isEmptyHeaderOrFooterWithParentRowsets){
                        getColumnsView()[parentRowIndex] = false;
                        setUpdatedNumRow(getUpdatedNumRow() + 1);
                        parentRowIndex = -1;
                    } else if(keepHeaderFooterWithoutMeasures){
                        if(isRowWithoutMeasure(row)){
                            getColumnsView()[index] = false;
                            setUpdatedNumRow(getUpdatedNumRow() + 1);
                        }
                    }
            	}

            }
        }
        finally
        {
            baseIterator.release();
        }
    }

    // Null non-measure values, members and values with data item index -1 or -2
    // do not count as row content here
	boolean isRowWithoutMeasure(RowValue row) {
		boolean emptyRow = true;

		for (int i = 0; i < row.getNumColumns(); i++) {
			IValue value = row.getColumn(i);
			if (value.isNull()) {
				if (isColumnValueMeasure(value)) {
					return false;
				}
			} else {
				if (value instanceof ContextMember) {
					return false;
				}
				if (value instanceof ContextValue) {
					ContextValue v = (ContextValue) value;
					if (v.getDataItemIndex() == -2 || v.getDataItemIndex() == -1) {
						continue;
					}
				}
				emptyRow = false;
			}
		}
		return !emptyRow;
	}

    /**
     * Non-ContextValue values are never measures. Index -1 uses the usage of the rowset's
     * referenced data item, index -2 is never a measure, and other indexes require a FACT data
     * item that is not constant. With a null rowset, indexes other than -2 count as measures.
     */
    boolean isColumnValueMeasure(IValue value) {
        if (!(value instanceof ContextValue))
            return false;

        ContextValue v = (ContextValue)value;
        RSAPIRowset rowset = v.getRowset();
        if (v.getDataItemIndex() == -1) {
            RSAPIEdgeRowset rs = (RSAPIEdgeRowset)rowset;
            if (rs != null) {
                if (rs.getRefDataItem().getUsage() != RSAPIUsage.FACT) {
                    return false;
                }
            }
        } else if (v.getDataItemIndex() == -2) {
            // any value without a data item is not a measure
            return false;
        } else if (rowset != null){
            RSAPIDataItem di = rowset.getDataItem(v.getDataItemIndex());
            if (di.getUsage() != RSAPIUsage.FACT)
                return false;
            if (di.getUsage() == RSAPIUsage.FACT &&
                di.isConstant() )
                return false;
        }
        return true;
    }



    /**
     * Every entry starts as suppressed, and the build step flips kept entries to false. The result
     * set can only renumber ordinals after the suppressed edges exist.
     */
    public void setupValueBasedSuppression(
            AbstractXV5EdgeUpdateResultSet resultset,
            List<XSuppressSpec> suppressSpecs,
            boolean checkForSpacers)
    {
        if(mNumEdges==1) {
            Arrays.fill(getColumnsView(), true);
        } else {
            Arrays.fill(getColumnsView(), true);
            Arrays.fill(getRowsView(), true);
        }

        buildSuppressedAxis(resultset, suppressSpecs, checkForSpacers);
        resultset.setupNewOrdinalsOnSuppressedAxis();
    }

    public void setupOrdinalBasedSuppression(
            AbstractXV5EdgeUpdateResultSet resultset,
            List<XSuppressByOrdinalSpec> suppressSpecs)
    {
        // Ordinals beyond the int range are rejected because the views are int-indexed. A repeated
        // ordinal is suppressed and counted only once because of the false check. An ordinal
        // outside the edge view fails with an array index exception.
        for(XSuppressByOrdinalSpec suppressSpec : suppressSpecs) {
            if (suppressSpec.getOrdinal() > Integer.MAX_VALUE)
                throw new IllegalArgumentException("Result is too large");

            // cast to an int, definitely won't lose data in this cast
            int ordinal = (int)suppressSpec.getOrdinal();
            int edgeNum = suppressSpec.getEdgeNum();
            boolean[] edgeView = getEdgeView(edgeNum);

            // this will fail if the configuration is invalid
            if (edgeView[ordinal] == false) {
                edgeView[ordinal] = true;
                decrementNumEdgeRows(edgeNum);
            }
        }

        // A SuppressedEdge is created only for edges that actually lost ordinals.
        for (int i = 0; i < getNumEdges(); i++) {
            if (getNumEdgeRows(i) != getUpdatedNumEdgeRows(i))
                resultset.mSuppressedEdges[i] = new SuppressedEdge(mEdges[i], resultset.getBaseResultSet(), this, i);
        }
        resultset.setupNewOrdinalsOnSuppressedAxis();
    }

    /**
     * Crosstab and list views are built first, because the suppressed edge objects created below
     * read them through this view.
     */
    private void buildSuppressedAxis(
            AbstractXV5EdgeUpdateResultSet resultset,
            List<XSuppressSpec> suppressSpecs,
            boolean checkForSpacers)
    {
        if (mNumEdges > 1)
            setUpCrosstabView( resultset, suppressSpecs, checkForSpacers);

        if(mNumEdges==1)
            setUpListSuppressionView( resultset, suppressSpecs );

        for(XSuppressSpec suppressSpec : suppressSpecs) {
            int edgeNum = suppressSpec.getEdgeNum();

            // An edge already given a suppressed edge, for example by a duplicate spec, is not
            // replaced.
            if(resultset.mSuppressedEdges[edgeNum] != null)
                continue;

            // In a crosstab, only the column and row axes get suppressed edges; specs for any
            // other edge create nothing here.
            if (mNumEdges == 1 || edgeNum == axisOrdering[0]) {
                resultset.mSuppressedEdges[edgeNum] = new SuppressedColumnEdge(mEdges[edgeNum], resultset.getBaseResultSet(), mHasMeasureRowset, this);
            } else if (edgeNum == axisOrdering[1]) {
                resultset.mSuppressedEdges[edgeNum] = new SuppressedRowEdge(mEdges[edgeNum], resultset.getBaseResultSet(), mHasMeasureRowset, this);
            }
        }

    }

    /**
     * Determine if the rowvalue for an edge rowset with the given ordinal is a spacer cell 
     */
    private boolean rowHasNoCellValueSpacer(IScrollableIterator edgeIterator, int rowNumber) {
	    edgeIterator.absolute(rowNumber);
	    RowValue rowValue = (RowValue)edgeIterator.current();
	    if (rowValue == null){
	    	return false;
	    }else if (rowValue.getNumColumns() > 1) {
	    	//if the row has more than a single column, then it is not a spacer row. 
	    	return false;
	    }
	    
	    //if the row contains only a single crosstab context cell and it's not spacer,
	    //then it is a spacer cell row otherwise it is not.
	    ContextBase column = (ContextBase) rowValue.getColumn(0); 
        // Returns true only when the single column is a ContextMember whose isCrosstabSpacer()
        // returns 0.
        if (column instanceof ContextMember) {
            ContextMember contextMember = (ContextMember)column;
            if ( contextMember.isCrosstabSpacer() == 0) {
                return true;
            }
        }
        
        return false;
    }
}
