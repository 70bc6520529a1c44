package com.norbevia.xqe.rsapi;

import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.config.XQEConfiguration;
import com.norbevia.xqe.config.XQEConfigurationManager;
import com.norbevia.xqe.data.values.IRow;
import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.resultsets.ContextBase;
import com.norbevia.xqe.resultsets.ContextMember;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.XIterator;
import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.trace.XQELog;
import com.norbevia.xqe.trace.XQELogger;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.util.IReleasable;
import com.norbevia.xqe.util.Queue;

import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class RSAPITabularIterator implements IReleasable 
{
	private XIterator mIterator; // iterator for which we are a wrapper
	private boolean mEod; // end of data flag

	private boolean generateEndFooters = false;
	private boolean generateOverallHeader = false;
	private int mRowNumber = -1; // current row number

	// work areas for rowsets
	private RSAPITabularRow[] mTabularRows;  // pre-allocated rows, indexed by rowset id
	private IRow mRow; // row from internal iterator
	private RSAPIEdge mEdge;

	private boolean[] mRemoveRowFromQueueOfRows;
	private int[] mRowsetParents; // map of rowset id -> parent rowset id (-1 = root rowset)

	// row queue
	private Queue mQueueOfRows;

	private static XQELogger mErrorLogger = XQELog.getLogger(ServiceEnumeration.XQE, "XQE", "Exception", LogLevel.ERROR);

	XQETrace iteratorTrace = null;

	public RSAPITabularIterator(RSAPIEdge edge, XIterator iterator, boolean isCrossTabReport)
	{
		try {
			mEdge = edge;
			mIterator = iterator;

			setQueueOfRows(new Queue());

			// allocate pre-allocated rows and row-removal flags based on edge definition
			mTabularRows = new RSAPITabularRow[edge.getNumRowsets()];

			mRemoveRowFromQueueOfRows = new boolean[edge.getNumRowsets()];

			initializeRows(isCrossTabReport);

			initializeRowsetParents();

			// only generate derived rows for columnar reports
			if( edge.getDataset().isGenerateDerivedRowsInRSAPI() && ! isCrossTabReport ) {
				generateOverallHeader = true;
				generateEndFooters = true;
			}
		}
		catch( RuntimeException e ) {
			release();
			throw e;
		}
	}

	// initialize mRowsetParents from the RSAPIEdge's rowset structure
	private void initializeRowsetParents()
	{
		mRowsetParents = new int[mEdge.getNumRowsets()];
		
		for( int i = 0; i < (mEdge.getNumRowsets()); i++ ){
			if( mEdge.getRowset(i).getParentRowset() != null ){
				mRowsetParents[i] = mEdge.getRowset(i).getParentRowset().getRowsetId();
			}
			else {
				mRowsetParents[i] = -1;
			}
		}
	}

	// Constructor helper - initialize the RSAPITabularRows, one for each rowset.
	//--------------------------------------------------------------------------------
	private void initializeRows(boolean isCrossTabReport) 
	{
		for ( int i=0; i<mEdge.getNumRowsets(); i++ ) {
			mTabularRows[i] = new RSAPITabularRow(mEdge.getRowset(i),this,isCrossTabReport);
		}
	}

	// Next - position on the next row from internal iterator.  There are three possible
	// return modes:
	//    1) return a derived row (generateDerivedRows on DS config)
	//    2) return a detail or group row from the internal data.  If generateDerivedRows was on, generate any derived values
	//    3) return null - end of data 
	//--------------------------------------------------------------------------------
	public RSAPITabularRow next() 
	{
		if (mEod)	return null;

		// start new buffer trace
		openIteratorTrace();

		// position on next row from tabular iterator
		RSAPITabularRow row = getNextTabularRow();
		traceRow("inRow", row);

		if ( row == null ) {
			// close the trace file
			closeIteratorTrace();
			mEod = true;
		}

		return row;
	}

	// Peek - used to look ahead and determine if there are more rows of data.
	// Calls loadRowsFromTabularIterator() which loads rows if the queue is empty
	//--------------------------------------------------------------------------------
	public RSAPITabularRow peek() 
	{
		if (mEod)  return null;

		// position on the next row in the iterator
		loadRowsFromTabularIterator();

		if ( getQueueOfRows().size() == 0 ) {
			return null;
		}
		removeExtraneousRowsOfData();

		// note that queue may still be empty after removing extraneous rows.  But that's
		// what's supposed to happen.
		return (RSAPITabularRow) getQueueOfRows().first();
	}

	// getNextTabularRow - internal routine to obtain and process the next row.  RSAPITabularIterator
	// maintains an internal queue (mQueueOfRows) for rows to be returned.  These rows may be non-detail
	// rows dictated by the rowsets in the data item definition.  Look at the state of the queue
	// on entry and return requested rows based on it.
	//--------------------------------------------------------------------------------
	private RSAPITabularRow getNextTabularRow() 
	{
		// if there are no rows on the queue, have we generated the initial header row yet?
		if( getQueueOfRows().size() == 0 && generateOverallHeader ) {
			generateOverallHeader = false; // don't do it again!
			RSAPIEdgeRowset root = mEdge.getRootRowset();

			// is there an overall header rowset?
			if( root.getHeaderRowset() != null ) {
				// has the header actually moved into the parent rowset? - We create a dummy row if there 
				// is no real data.  Don't add that to the row queue!
				if( root.getHeaderRowset().isEmpty() ) {
					// The overall header is returned directly and never queued; it takes row
					// number -1, because mRowNumber is post-incremented from its initial -1 before
					// any data row is built.
					RSAPITabularRow overallHeaderRow = mTabularRows[root.getHeaderRowset().getRowsetId()];
					// Example: with mRowNumber at -1 the header gets -1 and the counter becomes 0;
					// the first constructV5Rows then raises it to 1.
					overallHeaderRow.setRowNumber(mRowNumber++);
					overallHeaderRow.setParentRowsetId(-1);
					return overallHeaderRow;
				}
			}
		}

		// attempt to position on the next row from the tabular iterator
		loadRowsFromTabularIterator();
		// End footers are produced only once, after the internal iterator is exhausted and the
		// queue has drained, so they always follow every data row.
		if ( getQueueOfRows().size() == 0 && generateEndFooters ) {
			// generate empty rows for footer derived rows.  If we did NOT do that and report
			// row banding is requested, then no empty rows will be generated with derived summary
			// columns.
			generateEndFooters = false; // do it only once!
			generateNestedFooterRows(mEdge.getRootRowset(),true); // generate footers which are DIRECTLY nested to the root rowset
			identifyParentRowsets(); // calculate parent rowset of the new rows
			// loadRowsFromTabularIterator has already set mEod; it is cleared here so the queued
			// footers are still returned by next().
			if ( getQueueOfRows().size() > 0 )
				mEod = false; // not yet, row banding may want to add some more rows!
		}
		if ( getQueueOfRows().size() == 0 ) {
			return null;
		}

		// Always take top row from the queue because a derived row (for example group footer) might have
		// been generated which should be returned before more detail rows are processed.
		RSAPITabularRow ret = (RSAPITabularRow) getQueueOfRows().take();

		// handle derived columns (either copy down or generation!)
		if( mEdge.getDataset().isGenerateDerivedRowsInRSAPI() ) {
			generateDerivedDataItems(ret);
		}

		return ret;
	}

	// Generate nested footers based on the given rowset.  We put the generated footers onto a temporary
	// list and then transfer that to the real queue, so that inner footers come before outer footers.
	//--------------------------------------------------------------------------------
	private void generateNestedFooterRows(RSAPIEdgeRowset rowset, boolean includeSelf)
	{
		if( !includeSelf ){
			rowset = rowset.getNestedRowset();
		}
		// Footers are found from the outermost to the innermost rowset and each is inserted at
		// index 0, so they are queued innermost first. Example: rowsets A, B nested in A, C nested
		// in B give the queue order C footer, B footer, A footer.
		ArrayList<RSAPITabularRow> emptyFooters = new ArrayList<RSAPITabularRow>();
		while( rowset != null ){
			RSAPIEdgeRowset footerRowset = rowset.getFooterRowset();
			if( footerRowset != null ){
				RSAPITabularRow footerRow = null;
				if( footerRowset.isDerivedRowset()){
					// copy the previous row first!
					footerRow = (RSAPITabularRow) mTabularRows[footerRowset.getRowsetId()].copy();
				}
				if( footerRow != null ){
					emptyFooters.add(0,footerRow); // add to top of list, so that outer footers are processed last.
					// Footers take the current row number without incrementing it, so they share
					// the number of the row that triggered them.
					footerRow.setRowNumber(mRowNumber);
				}
			}
			rowset = rowset.getNestedRowset();
		}

		for( RSAPITabularRow footer : emptyFooters ){
			getQueueOfRows().put(footer);
		}
	}

	// Remove any extraneous rows from the queue based on the truth values given in the 
	// current list of rowsets to remove.
	//--------------------------------------------------------------------------------
	private void removeExtraneousRowsOfData()
	{
		// Leading grouped rows without a control break are extraneous and are dropped
		// from the front of the queue.
		RSAPITabularRow row;
		// The loop ends by break in both exits; the while test on row is only reached after a
		// take, when row is the dropped element.
		do {
			row = (RSAPITabularRow) getQueueOfRows().first();
			// The queue may be empty.
			if (row == null) {
				break;
			}
			// When row is grouped and control break is false, row should be deleted since it is reached as a side
			// effect of a control break.
			else if (row.isGrouped() == false || row.isControlBreak() == true) {
				break;
			}
			else { // is grouped and is not a control break
				getQueueOfRows().take();
			}
		}
		while (row != null);
		
		// Removal flags are applied and cleared for every rowset, so a flag set by a -3 data item
		// affects only the queue built for the current internal row. At most one row per flagged
		// rowset is removed, matching the one-row-per-rowset rule.
		for (int rowsetId = 0; rowsetId < mEdge.getNumRowsets(); rowsetId++) {
			if( getCurrentListOfRowsToRemove()[rowsetId] ) {
				// The inner loop breaks right after remove, so the shifting of later elements
				// never skips an entry.
				for( int j = 0; j < getQueueOfRows().size(); j++ ) {
					row = (RSAPITabularRow) getQueueOfRows().get(j);
					if( row.getRowsetId() == rowsetId ) {
						getQueueOfRows().remove(row);
						break;
					}
				}
			}
			// reset the remove flag for this rowset in the map for future use
			getCurrentListOfRowsToRemove()[rowsetId] = false;
		}
	}

	// attempt to position on the next row from the tabular iterator.  If (and only if) the queue of rows 
	// is empty, then do all the following:
	//   1. position on next row from internal iterator
	//   2. construct V5 style rows
	//   3. identify parent rowset ids
	//   4. remove extraneous rows of data
	//   5. identify detail rows
	//   6. when generating derived rows, keep loading while the queue is empty (recursive)
	//--------------------------------------------------------------------------------
	private void loadRowsFromTabularIterator() 
	{
		// Only an empty queue pulls from the internal iterator, so peek() followed by next() reads
		// each internal row once.
		if( getQueueOfRows().size() > 0 )
			return;

		// position on next row from internal iterator
		mRow = (IRow) mIterator.next();

		// set end flag if no more rows of data
		if( mRow == null ) {
			mEod = true;
			return;
		}

		// construct tabular rows from internal row
		constructV5Rows(mRow);

		identifyParentRowsets();

		removeExtraneousRowsOfData();

		identifyDetailRows();

		// if we are generating derived column values and our queue is still empty, then
		// continue looping until queue is populated or end of data is reached
		if ( mEdge.getDataset().isGenerateDerivedRowsInRSAPI() ) {
			// Recursion ends when the queue gains a row or mEod is set; each level consumes one
			// internal row, so a long run of rows that all get removed deepens the stack by one
			// frame per row.
			while( !mEod && getQueueOfRows().size() == 0 ) {
				loadRowsFromTabularIterator(); // continue looping until end-of-data or queue gets some rows
			}
		}
	}

	// Identify parent rowsets based on current row contents and the contents of the queue.
	//--------------------------------------------------------------------------------
	private void identifyParentRowsets()
	{
		int parentRowsetId;
		boolean parentFound;

		for( int i = 0; i < getQueueOfRows().size(); i++ ){
			RSAPITabularRow row = (RSAPITabularRow)getQueueOfRows().get(i);
			parentRowsetId = row.getParentRowsetIdAsPerReportLayout(); // initial estimate from layout rather than actual

			parentFound = false;

			// Possible cases to consider:
			//  1) the row has no parent ( Parent id is not updated for root row and is at -1)
			//  2) parent is also in the queue
			//  3) parent not in queue - move to its sibling or its own parent

			RSAPIEdgeRowset rowset = row.getRowset();
			// first check: if rowset is a derived rowset then it should have a parent
			// and not be the one to decide the parent row.
			if (rowset.isDerivedRowset()) {
				// A derived row keeps its layout parent as is and is not searched for in the
				// queue.
				row.setParentRowsetId(parentRowsetId);
			}
			else {		
				// a derived parent rowset is taken as is
				if( parentRowsetId != -1 ) {
					rowset = mEdge.getRowset(parentRowsetId);
					if( rowset.isDerivedRowset()  ){
						row.setParentRowsetId(parentRowsetId);
						continue;
					}
				}

				// case #2: a non derived parent row exists in the queue
				// loop looking for the first row in the queue with that
				// parent id
				while( parentRowsetId != -1 && !parentFound ) {
					for( int j = 0; j < getQueueOfRows().size(); j++ ){
						// A row never counts as its own parent, even when its layout parent id
						// equals its own rowset id.
						if( j == i )
							continue; // skip yourself!
						RSAPITabularRow parentRow = (RSAPITabularRow) getQueueOfRows().get(j);
						if( parentRow.getRowsetId() == parentRowsetId ) {
							parentFound = true;
							break;
						}
					}
					if( parentFound ) break;

					// case #3: the parent is not in the queue. Go to next one
					RSAPIEdgeRowset parentRowset = mEdge.getRowset(parentRowsetId);		
					if( parentRowset.getSiblingRowset() != null ){
						parentRowsetId = parentRowset.getSiblingRowset().getRowsetId();
					}
					else {
						parentRowsetId = mRowsetParents[parentRowsetId];
					}
				}
				row.setParentRowsetId(parentRowsetId);
			}
		}
	}

	// Construct V5 rows based on the current row.
	//--------------------------------------------------------------------------------
	private void constructV5Rows(IRow row) 
	{
		// New tabular row from internal iteration with row number we need in case derived row generation is
		// enabled.
		mRowNumber++;
		
		// Control breaks are not reset here; it is sufficient that we mark all rowsets as non detail.
		markAllRowsetsAsNonDetail();

		for (int inx =0; inx<row.getNumColumns(); inx++) {
			processContext((ContextBase) row.getColumn(inx), inx == (row.getNumColumns() - 1));
		}
	}

	// we have a value... update column with the value...
	private void processContext(ContextBase contextBase, boolean lastColumn)
	{
		int dataItemIndex = contextBase.getDataItemIndex();

		RSAPIEdgeRowset rowset = (RSAPIEdgeRowset) contextBase.getRowset();
		if( rowset == null ){
			// no context/rowset link
			return;
		}
		int rowsetId = rowset.getRowsetId();
		
		/*
		 * A data item index of -3 denotes that the row of this rowset should be removed from the queue.
		 */
		if( dataItemIndex == -3 ) {
			// put information into our map describing which rows need to be removed from the queue
			removeRowFromCurrentRows(rowsetId);
			return;
		}

		// Each rowset owns one pre-allocated row that is reused, so it is cleared and renumbered
		// only when it is not already the last queued row; a second value for the same rowset in
		// one internal row then fills the same queued row instead of queuing a duplicate.
		if( ! isRowsetAtBackOfQueue(rowsetId) ) {
			mTabularRows[rowsetId].setColumnsNull();
			mTabularRows[rowsetId].setRowNumber(mRowNumber);
		}

		// a data item index of -2 denotes a null row reference
		if( dataItemIndex == -2 ){
			// Without derived-row generation the emptied row is still queued, so a null reference
			// yields a row with all columns null; with generation it is not queued here.
			if( ! mEdge.getDataset().isGenerateDerivedRowsInRSAPI() ){ // single value nulls can be folded in!
				getQueueOfRows().put(mTabularRows[rowsetId]);
			}
			return; // processed "NULL" data item ref
		}

		// we have a value for the rowset; load it into the appropriate tabularRow
		boolean firstRead = mTabularRows[rowsetId].getFirstRowRead();
		mTabularRows[rowsetId].assignColumnValue(contextBase.getDataItemIndex(),(IValue) contextBase);

		RSAPITabularRow newRow = mTabularRows[rowsetId];

		RSAPIEdgeRowset nestedRowset = rowset.getNestedRowset();

		// check control break on each row, to generate nested footers and
		// store the group key on the nested rowsets.
		if( mEdge.getDataset().isGenerateDerivedRowsInRSAPI() && newRow.isGrouped() && newRow.isControlBreak() ) {
			// this is a new grouping row value...
			// store a copy of this value on all subordinate rowsets...
			if( firstRead ){
				// Nested footers are queued before this group row, so the closing footers of the
				// previous group precede the new group value.
				generateNestedFooterRows(rowset,false); // generate footers nested under this rowset (not self)
			}
			storeGroupKeyForNestedRowset(contextBase, rowset.getRowsetId(), rowset.getNestedRowset()); // set the values into the nested rowsets
		}

		// queue the row unless it is already at the back of the queue
		if( ! isRowsetAtBackOfQueue(rowsetId) ) {
			getQueueOfRows().put(mTabularRows[rowsetId]);
		}

		// is derived (footer or header) or single value rowset (e.g. grid)?
		if( mEdge.getDataset().isGenerateDerivedRowsInRSAPI() ) {
			if( rowset.isHeaderRowset() || rowset.isFooterRowset() || newRow.isGrouped() && newRow.isControlBreak() ) {
				// generate empty header and/or footer row, or an overall footer depending on
				// the circumstances.
				if( rowset.isHeaderRowset() && rowset.getParentRowset() != null && lastColumn ) {
					// body header - this applies at the parent rowset level
					nestedRowset = rowset.getParentRowset().getNestedRowset();
				}
				// When a body header is the last column of the row, derived rows are generated for
				// the nested rowset of the header's parent, not of the header itself.
				if( nestedRowset == null ){
					return; // no rowsets to generate for
				}
				boolean genNestedHeader = false;
				RSAPIEdgeRowset nestedHeader = nestedRowset.getHeaderRowset();
				if( nestedHeader != null && nestedHeader.isDerivedRowset() ) {
					mTabularRows[nestedHeader.getRowsetId()].setRowNumber(mRowNumber);
					getQueueOfRows().put(mTabularRows[nestedHeader.getRowsetId()]); // put the header and derived columns
					genNestedHeader = true;
				}
				if( nestedRowset.isDerivedRowset() && (rowset.isHeaderRowset() || nestedRowset.getHeaderRowset() == null || genNestedHeader) ) {
					mTabularRows[nestedRowset.getRowsetId()].setRowNumber(mRowNumber);
					getQueueOfRows().put(mTabularRows[nestedRowset.getRowsetId()]); // put the nested rowset and derived columns if there are any...
				}
			}
		}
	}

	//--------------------------------------------------------------------------------
	private void storeGroupKeyForNestedRowset(ContextBase contextBase, int srcRowsetId, RSAPIEdgeRowset nestedRowset)
	{
		if( nestedRowset != null ){
			storeGroupKeyForChildRowset(contextBase,srcRowsetId,nestedRowset);
			storeGroupKeyForNestedRowset(contextBase, srcRowsetId, nestedRowset.getNestedRowset());
		}
	}

	//--------------------------------------------------------------------------------
	private void storeGroupKeyForChildRowset(ContextBase contextBase, int srcRowsetId, RSAPIEdgeRowset childRowset)
	{
		if( contextBase == null || childRowset == null ) return;

		if( childRowset.getNumDerivedDataItems() > 0 ) {

			//
			//  The ref data item, if present, occupies column 0 and shifts the other columns by one.
			//
			int refinx = 0;
			if (childRowset.getRefDataItem() != null) {
				refinx++;
				RSAPIDataItem dataItem = childRowset.getRefDataItem();
				if ( dataItem.getSourceRowsetId() == srcRowsetId ) {
					// Each target gets its own copy, relinked to the child rowset, so changing one
					// child's column cannot affect the source value or any other child.
					ContextBase cb = (ContextBase)((IValue)contextBase).copy();
					cb.setRowset(childRowset);
					cb.setDataItemIndex(-1); // ref data item index
					mTabularRows[childRowset.getRowsetId()].copyColumnValue(0, (IValue)cb);
				}
			}

			// set copied value (a ContextBase wrapper over the value to be specific) into the specific tabular row & column for this dataitem

			for( int i = 0; i < childRowset.getNumDataItems(); i++ ) {
				RSAPIDataItem dataItem = childRowset.getDataItem(i);
				if ( dataItem.getSourceRowsetId() == srcRowsetId ) {
					ContextBase cb = (ContextBase)((IValue)contextBase).copy();
					cb.setRowset(childRowset);
					cb.setDataItemIndex(i);
					mTabularRows[childRowset.getRowsetId()].copyColumnValue(i+refinx, (IValue)cb);
				}
			}
		}

		if( childRowset.isHeaderRowset() || childRowset.isFooterRowset() ){
			// headers and footers have no header or footer of their own
		}
		else {
			storeGroupKeyForChildRowset(contextBase, srcRowsetId, childRowset.getHeaderRowset());
			storeGroupKeyForChildRowset(contextBase, srcRowsetId, childRowset.getFooterRowset());
		}

		// Siblings are reached through storeGroupKeyForNestedRowset, so each sibling's nested
		// chain also receives the key.
		while( childRowset.getSiblingRowset() != null ){
			childRowset = childRowset.getSiblingRowset();
			storeGroupKeyForNestedRowset(contextBase, srcRowsetId, childRowset);
		}
	}
	
	//--------------------------------------------------------------------------------
	private void generateDerivedDataItems(RSAPITabularRow row) 
	{
		int sourceRowsetId;

		RSAPIEdgeRowset rowset = row.getRowset();
		for( int i = 0; i < rowset.getNumDataItems(); i++ ){
			RSAPIDataItem dataItem = rowset.getDataItem(i);
			sourceRowsetId = dataItem.getSourceRowsetId();
			if( sourceRowsetId != -1 ){

				int col = i;
				if ( rowset.getRefDataItem() != null )
					col++;
				if ( (row.getColumn(col) == null) || row.getColumn(col).isNull() ) {
					RSAPITabularRow sourceRow = mTabularRows[sourceRowsetId];
					// A missing or null derived value is filled from column 0 of the source
					// rowset's current row. The copy is then relinked to this rowset and data item
					// so it is reported as this row's own column.
					Object sourceValue = sourceRow.getColumn(0).copy();
					row.copyColumnValue(col,(IValue)sourceValue);
				}
				ContextBase value = (ContextBase) row.getColumn(col);
				value.setRowset(rowset); // update rowset link to my rowset
				value.setDataItemIndex(i); // and my dataItem index
			}
		}
	}

	//--------------------------------------------------------------------------------
	private void identifyDetailRows()
	{
		for( int i = 0; i < getQueueOfRows().size(); i++ ){
			RSAPITabularRow row = (RSAPITabularRow) getQueueOfRows().get(i);
			// Rows already marked detail or summary keep their flag; every other row is a detail
			// only if no later row in the queue descends from its rowset.
			if( row.isDetail() || row.isSummary() ){
				continue; // superseded detail or summary
			}
			boolean nestedRowExists = false;
			// examine all rows after our position to determine if there is a nested row
			for( int j = i + 1; j < getQueueOfRows().size(); j++ ) {
				RSAPITabularRow nextRow = (RSAPITabularRow) getQueueOfRows().get(j);
				if( rowIsDescendant(row.getRowsetId(),nextRow.getRowsetId()) ){
					// next row represents a nested rowset; it is not a "detail" to the current row
					nestedRowExists = true;
					break;
				}
			}
			row.setIsDetail(!nestedRowExists);
		}
	}

	// Mark every non-summary tabular row as non detail.
	//--------------------------------------------------------------------------------
	private void markAllRowsetsAsNonDetail()
	{
		// Summary rows are skipped, so their detail flag carries over from one internal row to the
		// next.
		for( int i = 0; i < mTabularRows.length; i++ ){
			if( ! (mTabularRows[i].isSummary()) )
				mTabularRows[i].setIsDetail(false);
		}
	}

	// flag the row of the rowset for removal from the queue
	//--------------------------------------------------------------------------------
	private void removeRowFromCurrentRows(int rowsetId) 
	{
		getCurrentListOfRowsToRemove()[rowsetId] = true;
	}

	// Only one row of each rowset can be in the queue; this checks the tail of the queue.
	//--------------------------------------------------------------------------------
	private boolean isRowsetAtBackOfQueue(int rowsetId) 
	{
		if( getQueueOfRows().isEmpty() ){
			return false;
		}
		// The test is by identity: a rowset's row can sit at the tail only as its one shared
		// pre-allocated instance.
		return (getQueueOfRows().last() == mTabularRows[rowsetId]);
	}

	// resets the control break on the given rowset and its nested and sibling rowsets
	//--------------------------------------------------------------------------------
	protected void resetRowsetControlBreaks(RSAPIEdgeRowset rowset)
	{
		// Nested and sibling rowsets are reset before this one, so every rowset in the subtree is
		// reset.
		if( rowset.getNestedRowset() != null ) {
			resetRowsetControlBreaks(rowset.getNestedRowset());
		}
		if ( rowset.getSiblingRowset() != null ) {
			resetRowsetControlBreaks(rowset.getSiblingRowset());
		}
		// reset on this rowset after handling children
		// tabular rowsets are indexed by rowset id.
		mTabularRows[rowset.getRowsetId()].resetControlBreak();
	}

	//--------------------------------------------------------------------------------
	private Queue getQueueOfRows() 
	{
		return mQueueOfRows;
	}

	//--------------------------------------------------------------------------------
	private void setQueueOfRows(Queue queue) 
	{
		this.mQueueOfRows = queue;
	}

	//--------------------------------------------------------------------------------
	private boolean[] getCurrentListOfRowsToRemove() 
	{
		return mRemoveRowFromQueueOfRows;
	}

	//--------------------------------------------------------------------------------
	// returns true if rowsetId is nested underneath parentRowsetId
	//--------------------------------------------------------------------------------
	protected boolean rowIsDescendant(int parentRowsetId,int rowsetId)
	{
		// Walks the parent map to the root; true only for a strict descendant, so a rowset is
		// never its own descendant.
		while( rowsetId != -1 ){
			if( mRowsetParents[rowsetId] == parentRowsetId )
				return true;
			rowsetId = mRowsetParents[rowsetId];
		}
		return false;
	}
	//--------------------------------------------------------------------------------
	public XDataContext getDataContext() 
	{
		return mIterator.getDataContext();
	}

	// forward the call to internal iterator...
	//--------------------------------------------------------------------------------
	@Override
	public void release()
	{
		// The iterator is set to null even when release throws, so a second call does not release
		// it again; mQueueOfRows must be non-null here, which the constructor ensures before
		// anything that can fail.
		if( mIterator != null ) {
			try {
				mIterator.release();
			}
			catch( Exception ex ) {
				mErrorLogger.log(ex);
			}
			finally {
				mIterator = null;
			}
		}
		mTabularRows = null;
		mQueueOfRows.clear();
	}

	public long positionOnRow(long detailRowNumber, boolean fromTop)
	{
		// forward to internal iterator
		return mIterator.positionOnRow(detailRowNumber,fromTop);
	}
	
	// Open the Xml buffer trace object.  
	//-------------------------------------------------------------------------------
	protected void openIteratorTrace()
	{
		// A trace is opened at most once per iterator; failed attempts leave iteratorTrace
		// allocated but without a stream, and it is not retried.
		if (iteratorTrace != null)  
			return;

		XDataContext context = mIterator.getDataContext();

		// check to make sure we can log this request
        if (!context.getEnvironment().getRSAPITabularIteratorLogging())
        	return;
		iteratorTrace = new XQETrace();

		// Start a trace - have to get the proper config to find the destination
		XQEConfiguration configuration = XQEConfigurationManager.getInstance().getConfiguration(ServiceEnumeration.XQE);
		String iteratorName = this.getClass().getSimpleName();
		SimpleDateFormat dateFormat = new SimpleDateFormat ("yyMMdd-HHmmssSSS");
		OutputStream outputStream = null;

		File logFile = null;
		{
			String xqeLogsFolder = configuration.getXqeLogsDirectory();

	    	// Create the log file name
			StringBuilder stringBuilder = new StringBuilder();

			stringBuilder.append(xqeLogsFolder).append(File.separator).append(iteratorName);
			stringBuilder.append(mEdge.getOrdinal());
			String dash = "-";
			stringBuilder.append(dash);
			long currentTime = System.currentTimeMillis();
			stringBuilder.append(dateFormat.format( new Date(currentTime)));
			if (context.getEnvironment().getRequestEnvironment().getReportName() != null) {
				stringBuilder.append(dash);
				stringBuilder.append(context.getEnvironment().getRequestEnvironment().getReportName());
			}
			stringBuilder.append(".xml");
			String fileName = stringBuilder.toString();
			logFile = new File(fileName);

			// the trace file must be created directly inside the logs folder
			try {
				// The file name includes the report name, so the canonical parent is compared with
				// the logs folder, and the trace is skipped when the name would resolve to another
				// directory.
				File logsDir = new File(xqeLogsFolder + File.separator).getCanonicalFile();
				File logParent = logFile.getCanonicalFile().getParentFile();
				if (!logsDir.equals(logParent)) {
					mErrorLogger.log(new FileNotFoundException(fileName));
					return;
				}
			} catch (IOException e) {
				mErrorLogger.log(e);
				return;
			}

			Writer logWriter = null;
			try {
				outputStream = new BufferedOutputStream(new FileOutputStream(logFile));
			} catch (FileNotFoundException e) {
				mErrorLogger.log(e);
				return;
			} 
			try {
				logWriter = new BufferedWriter( new OutputStreamWriter( outputStream, "UTF-8" ));
				iteratorTrace.addStream(logWriter);
			} catch (UnsupportedEncodingException e) {
				// If the stream cannot be closed, the error is logged and tracing is given up
				// without raising the encoding failure.
				try {
					outputStream.close();
				}
				catch( Throwable throwable ) {
					mErrorLogger.log(throwable);
					return;
				}
				throw new XQERuntimeException(XQEMessageKeys.GEN_UnexpectedException, e);
			}

			// Begin the root.
			iteratorTrace.beginElement(iteratorName, mEdge.getOrdinal());
			iteratorTrace.attribute("edgeOrdinal", mEdge.getOrdinal());
			iteratorTrace.attribute("edgeName", mEdge.getName());
		}
	}

	// Close the trace object.
	//-------------------------------------------------------------------------------
	protected void closeIteratorTrace()
	{
		if (iteratorTrace == null)
			return;
		try {
			// Closes the root element opened in openIteratorTrace; trace failures are only logged
			// so they never stop data retrieval.
			iteratorTrace.endElement();
			iteratorTrace.flush();
		}
		catch( Throwable t ) {
			mErrorLogger.log(t);
		}
	}
	
	// Log the row to the buffer trace object.
	//-------------------------------------------------------------------------------
	protected void traceRow( String rowName, RSAPITabularRow aRow )
	{
		if (iteratorTrace == null)  
			return;
		try {
			iteratorTrace.beginElement(rowName, -1);
			
			if (aRow != null)
			{
				for (int j=0; j<aRow.getNumColumns(); j++)
				{
					// ContextMember is tested before ContextBase so a member column uses its own
					// XML form.
					if (aRow.getColumn(j) instanceof ContextMember)
						((ContextMember) aRow.getColumn(j)).toXML(iteratorTrace);
					else if (aRow.getColumn(j) instanceof ContextBase)
						((ContextBase) aRow.getColumn(j)).toXML(iteratorTrace);				
					else
						aRow.getColumn(j).toXML(iteratorTrace);
				}
			}
			iteratorTrace.endElement();
			iteratorTrace.flush();
		}
		catch( Throwable t ) {
			mErrorLogger.log(t);
		}
	}
}
