package com.ibm.norbevia.xqe.resultsdk.wrapper;

import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.data.values.RowValue;
import com.norbevia.xqe.resultsets.ContextBase;
import com.norbevia.xqe.resultsets.ContextMember;
import com.norbevia.xqe.rsapi.RSAPIEdge;
import com.norbevia.xqe.rsapi.RSAPIEdgeRowset;
import com.norbevia.xqe.runtree.XIterator;
import com.norbevia.xqe.trace.XQEDebugLog;
import com.norbevia.xqe.trace.XQETrace;
import com.ibm.norbevia.xqe.resultsdk.IDataItemInfo;
import com.ibm.norbevia.xqe.resultsdk.IEdge;
import com.ibm.norbevia.xqe.resultsdk.IPropertyInfo;
import com.ibm.norbevia.xqe.resultsdk.IRow;
import com.ibm.norbevia.xqe.resultsdk.IRowIterator;
import com.ibm.norbevia.xqe.resultsdk.IRowsetInfo;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * A class to wrap the edge from the V5 result set
 */
class V5EdgeWrapper implements IEdge
{
  private V5ResultSetWrapper mResultSetWrapper;
  private RSAPIEdge mEdge;
  /**
   * Rowset ids that are already traced are kept here so that each rowset info is written to the
   * trace only once per edge.
   */
  private Set<Integer> mTracedRowsets = new HashSet<Integer>();
  private XIterator mEdgeIterator = null;
  private V5RowIterator mRowIterator = null;
  private RowValue mCurrentRow;
  private RowsetValue[] mCurrentRowsetValues;
  private ContextBase[] mControlBreaks;
  private List<RSAPIEdgeRowset> mDepthRowset;
  /**
   * Both counters start at -1 and are increased before use, so the first fetched row is row 0.
   */
  private long mRowNumber = -1;
  private long mSuppressedRowNumber = -1;
  private boolean mSuppressRows = false;
  private V5RowWrapper mLastV5Row = null;

    //Debug log output constants
  private final static String LOG_ROW_SEPARATOR = "=======";
  private final static String LOG_DATA_ITEM_INDEX = "    data item index: ";
  private final static String LOG_ROWSET_ID = "    rowset id: ";


  /**
   * Construct a Edge to wrap the V5 Edge
   *
   * @param edge - v5 edge
   */
  V5EdgeWrapper(V5ResultSetWrapper resultSetWrapper, RSAPIEdge edge)
  {
    mResultSetWrapper = resultSetWrapper;
    mEdge = edge;
    // Both arrays are indexed by rowset id, so rowset ids must lie between 0 and the rowset count
    // minus 1.
    mCurrentRowsetValues = new RowsetValue[mEdge.getRowsets().length];
    mControlBreaks = new ContextBase[mEdge.getRowsets().length];
    mDepthRowset = new ArrayList<RSAPIEdgeRowset>();

    // Trace the creation of the Edge
    if(resultSetWrapper.hasTracingStarted())
    {
			mTracedRowsets.clear();
			XQETrace trace = resultSetWrapper.getTrace();
      resultSetWrapper.startTraceElement();
			trace.beginElement(TraceConstants.EDGE);
			trace.attribute(TraceConstants.ORDINAL, getOrdinal());
			trace.attribute(TraceConstants.SIZE, getSize());
		}
  }

  /*
	 * @see com.ibm.norbevia.xqe.resultsdk.IEdge#getRowIterator()
	 */
	@Override
	public IRowIterator getRowIterator()
	{
    // Requesting a row iterator restarts the edge from its first row and invalidates any earlier
    // row iterator.
    V5RowIterator returnValue = new V5RowIterator(this, 0);
    initEdgeIterator(returnValue);
    return returnValue;
	}

  /*
   * @see com.ibm.norbevia.xqe.resultsdk.IEdge#getSize()
   */
  @Override
  public long getSize()
  {
		return mResultSetWrapper.getV5ResultSet().getV5EdgeSize(mEdge);
  }

  private void initEdgeIterator(V5RowIterator rowIterator)
  {
    if(mEdgeIterator != null)
    {
      // Only one edge iterator is live per wrapper; the previous one is released before a new one
      // is taken.
      mEdgeIterator.release();
    }

    mEdgeIterator = mResultSetWrapper.getV5ResultSet().getV5EdgeIterator(mEdge);
    if(mRowIterator != null)
    {
      // The earlier row iterator is marked invalid because it would otherwise read the shared row
      // state of the new iteration.
      mRowIterator.markAsInvalid();
    }
    mRowIterator = rowIterator;
    for(int i = 0; i < mControlBreaks.length; i++)
    {
      // Control breaks are reset so that the first row of the new pass starts a new break for
      // every rowset.
      mControlBreaks[i] = null;
    }
    mRowNumber = -1;
    mSuppressedRowNumber = -1;

    nextEdgeRow();
  }

  private void nextEdgeRow()
  {
    for(int i = 0; i < mCurrentRowsetValues.length; i++)
    {
      mCurrentRowsetValues[i] = null;
    }

    // A null row means the edge is exhausted; hasNext relies on this to stop looping.
    mCurrentRow = (RowValue) mEdgeIterator.next();
    if(mCurrentRow != null)
    {
      // Debug msg
      XQEDebugLog.out.println("New row");

      mRowNumber++;
      if(!mSuppressRows)
      {
        // The suppressed row number does not advance while suppressRow is skipping rows, so it
        // keeps pointing at the row being suppressed.
        mSuppressedRowNumber++;
      }

      IValue[] columns = mCurrentRow.getColumns();
      for(int i = 0; i < columns.length; i++)
      {
        ContextBase column = (ContextBase) columns[i];
        RSAPIEdgeRowset rowset = (RSAPIEdgeRowset) column.getRowset();
        if(rowset != null)
        {
          // Debug msg
          XQEDebugLog.out.println(LOG_ROWSET_ID + rowset.getRowsetId());
          XQEDebugLog.out.println(LOG_DATA_ITEM_INDEX + column.getDataItemIndex());
          if(column.contextIsAMember())
          {
            ContextMember contextMember = (ContextMember) column;
            XQEDebugLog.out.println("    unique name: " + contextMember.getUniqueName());
          }

          // Several columns of one row can belong to the same rowset; they are collected under a
          // single RowsetValue.
          RowsetValue rowsetValue = mCurrentRowsetValues[rowset.getRowsetId()];
          if(rowsetValue == null)
          {
            // Debug msg
            XQEDebugLog.out.println("    Column is for new rowset");

            rowsetValue = new RowsetValue();
            mCurrentRowsetValues[rowset.getRowsetId()] = rowsetValue;
          }
          else
          {
            // Debug msg
            XQEDebugLog.out.println("    Additional column for rowset");
          }
          rowsetValue.addColumn(i);

          // Determine if we need to return the row for this rowset or
          // if we should just cache the row value for the control break
          if(column.getDataItemIndex() == -1)
          {
            // Column is for aggregates so it controls column switch
            IValue controlBreak = (IValue) mControlBreaks[rowset.getRowsetId()];
            // A data item index of -1 marks the control column; an equal value to the cached break
            // means this row repeats the parent and is not returned for this rowset.
            if(controlBreak != null && controlBreak.compareTo(column) == 0)
            {
              // Row is for an existing control break and should
              // not be returned
              rowsetValue.setReturnRow(false);
            }
            else
            {
              // Row is for a new control break and we should return
              // the child rowsets since they each have their own
              // control breaks
              mControlBreaks[rowset.getRowsetId()] = column;
              if(rowset.getNestedRowset() != null)
              {
                // A new break at this rowset resets the breaks of all nested and sibling rowsets
                // below it, so their next value counts as new.
                clearNestedRowsetValues(rowset.getNestedRowset());
              }
              if(mSuppressRows)
              {
                getResultSetWrapper().removeInvalidEdgeUpdates(getOrdinal(), mSuppressedRowNumber,
                  rowset.getRowsetId());
              }
            }
          }

          XQEDebugLog.out.print("    Rowset columns=");
          int[] rowsetColumns = rowsetValue.getColumns();
          for(int j = 0; j < rowsetColumns.length; j++)
          {
            if(j > 0)
            {
              XQEDebugLog.out.print(", ");
            }
            XQEDebugLog.out.print(rowsetColumns[j]);
          }
          XQEDebugLog.out.println(".");

          XQEDebugLog.out.println("    Return rowset row value=" +
                                  mCurrentRowsetValues[rowset.getRowsetId()].returnRow());

          XQEDebugLog.out.println(LOG_ROW_SEPARATOR);
        }
      }
    }
  }

  private void clearNestedRowsetValues(RSAPIEdgeRowset nestedRowset)
  {
    // This runs depth-first through the nested and sibling links, clearing breaks for the whole
    // subtree under the changed rowset.
    mControlBreaks[nestedRowset.getRowsetId()] = null;

    if(nestedRowset.getNestedRowset() != null)
    {
      clearNestedRowsetValues(nestedRowset.getNestedRowset());
    }

    if(nestedRowset.getSiblingRowset() != null)
    {
      clearNestedRowsetValues(nestedRowset.getSiblingRowset());
    }

    if(mSuppressRows)
    {
      getResultSetWrapper().removeInvalidEdgeUpdates(getOrdinal(), mSuppressedRowNumber,
        nestedRowset.getRowsetId());
    }
  }

  /**
   * Called by the row iterator to determine whether the edge is valid at specified depth
   *
   * @param depth
   * @return true depending on where the depth is a valid depth and the current rows has something to return at that depth
   */
  boolean hasNext(int depth)
  {
    // OPTIMIZATION: Keep a flag indicating whether there is a next value
    //   that is cleared whenever next is called and recalculated during
    //   hasNext.  This code should probably be restructure so that the checking
    //   is not done twice (for hasNext and subsequently for next).

    while(mCurrentRow != null)
    {
      // If the depth is greater than the number of context values in the row
      // then there are no value for that depth
      if(depth < mCurrentRow.getColumns().length)
      {
        // Iterate over each depth from the level, 0, to the requested depth
        for(int checkDepth = 0; checkDepth <= depth; checkDepth++)
        {
          // Depths are walked from 0, so a returnable row at a shallower depth makes this return
          // false for the deeper depth without skipping the row.
          RSAPIEdgeRowset rowset = getRowsetForDepth(checkDepth);
          if(rowset == null)
          {
            // No rowset at this depth means depth is invalid
            return false;
          }
          if(rowset.isEmpty())
          {
            // An empty rowset at this depth stops the inner scan, and the loop moves to the next
            // edge row.
            break;
          }

          // Validate that the rowset at the current depth has data to return
          int rowsetId = rowset.getRowsetId();
          boolean hasRow = (mCurrentRowsetValues[rowsetId] != null &&
                            mCurrentRowsetValues[rowsetId].returnRow());
          if(hasRow)
          {
            // A returnable row at a shallower depth than requested stops the scan with false, so
            // the shallower row is kept for its own level.
            return checkDepth == depth;
          }
          else if(mSuppressRows  &&  checkDepth == depth)
          {
            // During suppression, rows skipped at the requested depth are reported so the result
            // set can drop them.
            mResultSetWrapper.suppressRow(mEdge.getPositionalOrdinal(), mRowNumber);
          }
        }
      }
      else
      {
        return false;
      }

      nextEdgeRow();

      // Clean up rowsets at levels that where invalid at the previous depth
      clearDepthRowset(depth);
    }

    return false;
  }

  private void clearDepthRowset(int depth)
  {
    // The loop runs backwards so that removing entries does not shift the indexes still to be
    // checked.
    for(int i = mDepthRowset.size() - 1; i > -1; i--)
    {
      if(mCurrentRowsetValues[mDepthRowset.get(i).getRowsetId()] == null)
      {
        mDepthRowset.remove(i);
      }
    }
  }

  RSAPIEdgeRowset getRowsetForDepth(int depth)
  {
    RSAPIEdgeRowset rowset = null;
    if(depth < mDepthRowset.size())
    {
      rowset = mDepthRowset.get(depth);
      // Depth 0 is looked up again on each call and points at the first rowset present in the
      // current row.
      if(depth == 0)
      {
        // NOTE: try to cache the rowset for depth of zero
        for(int i = 0; i < mCurrentRowsetValues.length; i++)
        {
          if(mCurrentRowsetValues[i] != null)
          {
            rowset = mEdge.getRowset(i);
            mDepthRowset.set(0, rowset);
            break;
          }
        }
      }
    }
    else
    {
      if(depth == 0)
      {
        // Iterate over all the rowsets to find one with control value set
        // at row level
        for(int i = 0; i < mCurrentRowsetValues.length; i++)
        {
          if(mCurrentRowsetValues[i] != null)
          {
            rowset = mEdge.getRowset(i);
            break;
          }
        }
      }
      else if(depth == mDepthRowset.size())
      {
        RSAPIEdgeRowset contextRowset = mDepthRowset.get(depth - 1);

        // Iterate over all the rowsets to find one whose parentage is this one
        for(int i = 0; i < mCurrentRowsetValues.length; i++)
        {
          if(i == contextRowset.getRowsetId())
          {
            continue;
          }

          if(mCurrentRowsetValues[i] != null)
          {
            RSAPIEdgeRowset valueRowset = mEdge.getRowset(i);
            // The child is the first rowset in the current row whose parent is the rowset cached
            // for the previous depth.
            if(valueRowset.getParentRowset() == contextRowset)
            {
              rowset = valueRowset;
              break;
            }
          }
        }
      }

      if(rowset != null)
      {
        mDepthRowset.add(rowset);
      }
    }

    if(rowset != null)
    {
      return rowset;
    }
    return null;
  }

  /**
   * Called by the row iterator to fetch the next row at the specified depth
   *
   * @param depth
   * @return the row at the depth, or null if there is none
   */
  IRow next(int depth)
  {
    IRow returnValue = null;

    // Check if there is actually a value at the specified depth
    if(hasNext(depth))
    {
      RSAPIEdgeRowset rowset = getRowsetForDepth(depth);
      int rowsetId = rowset.getRowsetId();

      // Clear flag since the value was borrowed
      mCurrentRowsetValues[rowsetId].setReturnRow(false);

			long ordinal = -1;
			// Only detail rowsets get the edge row number as ordinal; others get -1.
			if(rowset.isDetailRowset())
			{
				ordinal = mRowNumber;
			}

			mLastV5Row = new V5RowWrapper(this, rowset, depth, ordinal);
      returnValue = mLastV5Row;
    }

    return returnValue;
  }

  /*
   * @see com.ibm.norbevia.xqe.resultsdk.IEdge#getOrdinal()
   */
  @Override
  public int getOrdinal()
  {
    return mEdge.getPositionalOrdinal();
  }

  RSAPIEdge getRSAPIEdge()
  {
    return mEdge;
  }

  void suppressRow(V5RowWrapper row)
  {
    // Suppression is allowed only for the most recently returned row, and only while no deeper
    // rowset in that row still has a value to return; otherwise IllegalStateException is thrown.
    boolean validState = mLastV5Row == row;

    if (validState)
    {
      IValue[] columns = mCurrentRow.getColumns();
      for(int checkDepth = row.getDepth() + 1; checkDepth < columns.length; checkDepth++)
      {
        RSAPIEdgeRowset rs = getRowsetForDepth(checkDepth);
        if (rs == null)
        {
          break;
        }

        if (!mCurrentRowsetValues[rs.getRowsetId()].returnRow())
        {
          validState = false;
          break;
        }
      }

    }

    if (!validState)
    {
      throw new IllegalStateException();
    }

    // The flag is set only for this hasNext call, which moves past the suppressed rows and reports
    // them.
    mSuppressRows = true;
    hasNext(row.getDepth());
    mSuppressRows = false;
  }

  /**
   * Helper method to send trace information for rowset.
   *
	 * @param rowsetInfo
   */
	void traceRowset(IRowsetInfo rowsetInfo)
	{
		Integer rowsetId = rowsetInfo.getRowsetId();
		if(!mTracedRowsets.contains(rowsetId))
		{
			mTracedRowsets.add(rowsetId);
			XQETrace trace = mResultSetWrapper.getTrace();
			trace.beginElement(TraceConstants.ROWSET_INFO);
			trace.attribute(TraceConstants.ROWSET_ID, rowsetId);
			// Trace each data item in the rowset
			for(IDataItemInfo dataItemInfo : rowsetInfo.getDataItemInfo())
			{
				// Start the data item node
				trace.beginElement(TraceConstants.DATA_ITEM);
				trace.attribute(TraceConstants.NAME, dataItemInfo.getName());
				trace.attribute(TraceConstants.VALUE_DATA_TYPE, dataItemInfo.getValueDataType().toString());
				trace.attribute(TraceConstants.IS_MEASURE, dataItemInfo.isMeasure());

				// Trace each property
				for(IPropertyInfo propertyInfo : dataItemInfo.getPropertyInfo())
				{
					trace.beginElement(TraceConstants.PROPERTY);
					trace.attribute(TraceConstants.NAME, propertyInfo.getName());
					trace.attribute(TraceConstants.DATA_TYPE, propertyInfo.getDataType().toString());
					trace.attribute(TraceConstants.IS_INTRINSIC, propertyInfo.isIntrinsic());
					trace.endElement();
				}

				// Close the data item node
				trace.endElement();
			}

			// Close the rowset node
			trace.endElement();
		}
	}

  V5ResultSetWrapper getResultSetWrapper()
  {
    return mResultSetWrapper;
  }

  RowsetValue[] getCurrentRowsetValues()
  {
    return mCurrentRowsetValues;
  }

  RowValue getCurrentRow()
  {
    return mCurrentRow;
  }

  long getRowNumber()
  {
		return mRowNumber;
  }

  long getSuppressedRowNumber()
  {
		return mSuppressedRowNumber;
  }
}
