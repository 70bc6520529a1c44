package com.norbevia.xqe.rsapi;

import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.resultsets.ContextBase;
import com.norbevia.xqe.resultsets.ContextMember;
import com.norbevia.xqe.resultsets.ContextValue;
import com.norbevia.xqe.runtree.XIterator;
import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.trace.XQELog;
import com.norbevia.xqe.trace.XQELogger;
import com.norbevia.xqe.util.Queue;
import com.norbevia.xqe.util.pool.XQEIntegerPool;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

/**
 * Forward-only iterator over one edge of an RSAPI result set. Rows come from a tabular iterator,
 * or from queued context rows (headers and control breaks above the start row) that must be
 * returned before the first detail row of a positioned range.
 */
public class RSAPIFwdEdgeIterator extends RSAPIEdgeIterator
{
    private boolean mIncludeContextDefault;
    private RSAPIEdge mEdge;
    private RSAPITabularRow mNextTabularRow;
    private boolean mNextRowRead;
    private boolean mEod;
    private Map<String, ArrayList<Integer>>[] mDataItemToColumnMaps;
    private RSAPIRow[] mRows;
    private RSAPITabularIterator mIterator;
    private RSAPIRow mNextRSAPIRow;
    private Queue mContextRows;
    private Map<Integer, Integer> mDetailRowNumberToTabularRowNumberMap;
    private boolean mProcessingFinalFooters;
    private RSAPIRowNumberCalculator mRowNumberCalculator;
    private boolean mActive;
    private boolean mReadingFromContext;
    private int mStartRowNumber;
    private int mNumRows;
    private RSAPIRow mFirstNonContextRow;

    private static XQELogger mErrorLogger = XQELog.getLogger(ServiceEnumeration.XQE, "XQE", "Exception",
                                                             LogLevel.ERROR);

    /**
     * On a runtime failure during construction, the resources acquired so far are released before
     * the exception is passed on.
     */
    protected RSAPIFwdEdgeIterator(RSAPIEdge edge, RSAPIResultSet resultSet, int startRowNumber, int numRows,
                                   boolean includeContext, boolean allRows)
    {
        super(edge, resultSet, startRowNumber, numRows, includeContext, allRows);
        try
        {
            mEdge = edge;
            mRowNumberCalculator = new RSAPIRowNumberCalculator(edge);
            mRowNumberCalculator.setNumDetailRowsToRead(numRows);

            mIncludeContextDefault = includeContext;
            mRows = new RSAPIRow[edge.getNumRowsets()];
            mDataItemToColumnMaps = new Map[edge.getNumRowsets()];
            mContextRows = new Queue();

            mStartRowNumber = startRowNumber;
            mNumRows = numRows;

            // The detail-to-tabular map is kept only when not optimized for all rows; when it is
            // null, every use checks this same flag first.
            if (!isOptimizedForAllRows())
            {
                mDetailRowNumberToTabularRowNumberMap = new HashMap<Integer, Integer>();
            }

            initializeRows();

            // Positions on the start row immediately so the first hasNext() sees the right row.
            reset();
            // force initialization of first row.

            mActive = true;
        }
        catch (RuntimeException e)
        {
            release();
            throw e;
        }
    }

    private void initializeRows()
    {
        RSAPIEdgeRowset[] rowsets = getEdge().getRowsets();
        for (int i = 0; i < mRows.length; i++)
        {
            mRows[i] =
                new RSAPIRow(rowsets[i], !isCrossTabReport(), getEdge().getDataset()
                    .transferMembers());
            initializeRow(mRows[i], rowsets[i]);
        }
    }

    private void initializeRow(RSAPIRow row, RSAPIEdgeRowset rowset)
    {
        if (rowset.getParentRowset() == null)
        {
            row.setAncestorRowsetId(-1);
        }
        else
        {
            row.setAncestorRowsetId(rowset.getParentRowset().getRowsetId());
        }
    }

    private boolean includeContext()
    {
        return mIncludeContextDefault;
    }

    protected RSAPIEdge getEdge()
    {
        return mEdge;
    }

    public void reset()
    {
        // If empty edge
        if (getEdge().isEmpty())
        {
            setEod(true);
            return;
        }

        mRowNumberCalculator.reset();
        setEod(false);

        // The previous tabular iterator is released before a new one is built for this edge.
        if (mIterator != null)
        {
            mIterator.release();
            mIterator = null;
        }

        XIterator it = getHybridResultSet().getV5EdgeIterator(getEdge());
        mIterator = new RSAPITabularIterator(getEdge(), it, isCrossTabReport());

        if (includeContext())
        {
            mContextRows.clear();
        }

        if (!isOptimizedForAllRows())
        {
            mDetailRowNumberToTabularRowNumberMap.clear();
        }

        setNextRowRead(true);
        setNextRSAPIRow(null);
        setLatestRSAPITabularRow(null);

        // force initialization of first row.
        positionOnRow(mStartRowNumber);
    }

    private boolean isCrossTabReport()
    {
        return mEdge.getDataset().isCrossTabReport();
    }

    protected boolean open(int startDetailRow, int numRows)
    {
        mStartRowNumber = startDetailRow;

        // If nextRSAPIRow is already pointing to startDetailRow + 1, then here,
        // adjusting
        // startDetailRow, just pretend we are already on startDetailRow.
        if (!nextRSAPIRowHasBeenRead())
        {
            startDetailRow++;
        }

        // If dataset is already opened dont reopen
        if (mActive)
        {
            return false;
        }

        if (getNextDetailRowNumber() > startDetailRow)
        {
            return false;
        }

        // No row limit applies while skipping forward to the start row.
        mRowNumberCalculator.setNumDetailRowsToRead(0);
        setEod(false);
        if (includeContext())
        {
            // With context, rows are skipped up to the start. Header and control-break rows
            // skipped on the way are recorded, so the context for the start row can be rebuilt.
            while (hasNext())
            {
                if (mRowNumberCalculator.peekAtNextDetailRowNumber() <= startDetailRow)
                {
                    next();
                    setNextRowRead(true);
                }
                else
                {
                    break;
                }
            }

            // The row at the start is counted as the first detail row of the new range.
            mRowNumberCalculator.setNumDetailRowsRead(1);
        }
        else
        {
            while (hasNext())
            {
                if (mRowNumberCalculator.peekAtNextDetailRowNumber() <= startDetailRow)
                {
                    next();
                    setNextRowRead(true);
                }
                else
                {
                    break;
                }
            }

            // Without context, footers that close earlier groups are skipped so the range does not
            // start on a footer.
            while (hasNext())
            {
                if (getNextRSAPIRow().isFooter())
                {
                    next();
                    setNextRowRead(true);
                }
                else
                {
                    break;
                }
            }

            // Skipping footers can stop on a detail row still below the start, so reading ahead
            // resumes until the start is passed.
            if (getNextRSAPIRow() != null && getNextRSAPIRow().isDetailRow())
            {
                while (hasNext())
                {
                    if (mRowNumberCalculator.peekAtNextDetailRowNumber() <= startDetailRow)
                    {
                        next();
                        setNextRowRead(true);
                    }
                    else
                    {
                        break;
                    }
                }
            }

            if (!eodEncountered())
            {
                // The read count starts at 1 only if the pending row is a detail row, since it is
                // the first row of the range.
                if (getNextRSAPIRow().isDetailRow())
                {
                    mRowNumberCalculator.setNumDetailRowsRead(1);
                }
                else
                {
                    mRowNumberCalculator.setNumDetailRowsRead(0);
                }
            }
        }

        if (!eodEncountered())
        {
            constructIteratorContext(startDetailRow);
            mRowNumberCalculator.setNumDetailRowsToRead(numRows);
            setNextRowRead(false);

            // For a single-row range, a following footer is allowed through so the group is
            // closed.
            if (numRows == 1)
            {
                RSAPITabularRow row = peekAtNextTabularRow();
                if (row != null)
                {
                    if (row.isFooter())
                    {
                        setProcessingFinalFooters(true);
                    }
                }
            }
        }

        correctOrderOfContextAndDetailRows();
        mActive = true;
        return true;
    }

    public boolean hasNext()
    {
        // Fetch the next row if the previous one has been consumed
        getNext();
        return !eodEncountered();
    }

    public RSAPIRow next()
    {
        RSAPIRow row = null;
        try
        {
            getNext();
            setNextRowRead(true);
            row = retrieveNextRSAPIRow();
            return row;
        }
        catch (RuntimeException e)
        {
            RSAPIDataRetrievalException exception = null;

            if (e instanceof NullPointerException)
            {
                exception = new RSAPIDataRetrievalException(XQEMessageKeys.RSA_NullPointerReference, e);
            }
            else if (e instanceof ClassCastException)
            {
                exception = new RSAPIDataRetrievalException(XQEMessageKeys.RSA_InvalidClassCast, e);
            }
            else
            {
                throw e;
            }
            throw exception;
        }

    }

    private RSAPIRow retrieveNextRSAPIRow()
    {
        RSAPIRow row = getNextRSAPIRow();
        // Clearing the pending row hands it to the caller; the same RSAPIRow object per rowset is
        // reused for the next fetch.
        setNextRSAPIRow(null);
        return row;
    }

    private void buildDataItemToColumnMap(RSAPITabularRow tabularRow)
    {
        RSAPIEdgeRowset rowset = tabularRow.getRowset();
        int rowsetId = rowset.getRowsetId();
        // Built once per rowset. A data item may feed several columns, so each name maps to a list
        // of column indexes.
        if (rowset.getColumns() != null && mDataItemToColumnMaps[rowsetId] == null)
        {
            mDataItemToColumnMaps[rowsetId] = new HashMap<String, ArrayList<Integer>>();
            ArrayList<Integer> columnList = null;
            RSAPIColumn[] columns = rowset.getColumns();
            for (int i = 0; i < columns.length; i++)
            {
                String name = columns[i].getBaseRefDataItem().getName();
                columnList = mDataItemToColumnMaps[rowsetId].get(name);
                if (columnList == null)
                {
                    columnList = new ArrayList<Integer>();
                    mDataItemToColumnMaps[rowsetId].put(name, columnList);
                }

                Integer column = XQEIntegerPool.getInteger(i);
                columnList.add(column);
            }
        }
    }

    private void constructRowOfData()
    {
        // build a row of data;
        RSAPITabularRow tabularRow = getLatestRSAPITabularRow();

        buildDataItemToColumnMap(tabularRow);
        ContextBase value = null;

        // Each rowset has one reusable RSAPIRow, which is why its columns are reset to null before
        // being filled.
        setNextRSAPIRow(mRows[tabularRow.getRowsetId()]);
        RSAPIRow rsapiRow = getNextRSAPIRow();

        rsapiRow.setColumnsNull();
        for (int i = 0; i < tabularRow.getNumColumns(); i++)
        {
            value = (ContextBase)tabularRow.getColumn(i);
            // Each column is processed twice: once for its own data item and once to expand
            // group-body items of a member.
            constructColumns(value, false);
            constructColumns(value, true);
        }

        rsapiRow.setIsDetailRow(tabularRow.isDetail());
        rsapiRow.setAncestorRowsetId(tabularRow.getParentRowsetId());
        mRowNumberCalculator.assignRowNumber(rsapiRow);
        mRowNumberCalculator.assignAncestorRowNumber(rsapiRow);

        addDetailRowToTabularRowMap(tabularRow, rsapiRow);
    }

    private void constructColumns(ContextBase value, boolean groupBodyDataItems)
    {
        // if value is null, then there is no data to move.
        if (value == null || value.isNullContext())
        {
            return;
        }

        // A member with no data item of its own that is being expanded fills one column per data
        // item of its rowset, and a column for each group-body measure it carries.
        if (value.contextIsAMember() && groupBodyDataItems && value.getDataItemIndex() == -1)
        {
            if (((RSAPIEdgeRowset)value.getRowset()) != null)
            {
                List<RSAPIDataItem> dataItems = java.util.Arrays.asList(((RSAPIEdgeRowset)value.getRowset()).getDataItems());
                for (RSAPIDataItem dataItem : dataItems)
                {
                    // If current dataitem is a group body measure then build column for each group
                    // body measure defined in the context
                    if (dataItem.isGroupbodyMeasure())
                    {
                        if (((ContextMember)value).hasGroupBodyMeasures())
                        {
                            List<ContextValue> gbMeasures = new java.util.ArrayList<ContextValue>(((ContextMember)value).getGroupBodyMeasures());
                            for (ContextValue gbMeasure : gbMeasures)
                            {
                                constructColumnsForDataItem(gbMeasure.getDataItemIndex(), gbMeasure);
                            }
                        }
                    }
                    // Else build a column for the given rowset using the dataitem
                    else
                    {
                        constructColumnsForDataItem(((RSAPIEdgeRowset)value.getRowset())
                            .getDataItemOrdinalByName(dataItem.getName()), value);
                    }
                }
            }
        }
        else
        {

            constructColumnsForDataItem(value.getDataItemIndex(), value);

            if (value.contextIsAMember())
            {
                List<Integer> dataItemIndices =
                    ((ContextMember)value).getAdditionalDataItemIndices();
                if (dataItemIndices != null)
                {
                    for (int dataItemIndex : dataItemIndices)
                    {
                        constructColumnsForDataItem(dataItemIndex, value);
                    }
                }
            }
        }
    }

    private void constructColumnsForDataItem(int dataItemIndex, ContextBase value)
    {
        RSAPIRowset rowset = value.getRowset();
        if (rowset == null)
        {
            return;
        }

        RSAPIDataItem dataItem;
        // An index of -1 means the rowset's reference data item.
        if (dataItemIndex == -1)
        {
            dataItem = ((RSAPIEdgeRowset)rowset).getRefDataItem();
        }
        else
        {
            dataItem = rowset.getDataItem(dataItemIndex);
        }

        if (dataItem == null)
        {
            return;
        }

        int rowsetId = mNextRSAPIRow.getRowsetId();
        ArrayList<Integer> columns = mDataItemToColumnMaps[rowsetId].get(dataItem.getName());
        mNextRSAPIRow.transferValues(getEdge().getDataset(), dataItem, columns, value);

        // Additional data items fill their columns from the same value, recursively.
        if (dataItem.getAdditionalDataItemIndices() != null)
        {
            List<Integer> dataItemIndices = dataItem.getAdditionalDataItemIndices();
            for (int i : dataItemIndices)
            {
                constructColumnsForDataItem(i, value);
            }
        }
    }

    private boolean nextRSAPIRowHasBeenRead()
    {
        return mNextRowRead;
    }

    private void setNextRowRead(boolean nextRowRead)
    {
        mNextRowRead = nextRowRead;
    }

    private RSAPITabularRow getLatestRSAPITabularRow()
    {
        return mNextTabularRow;
    }

    private void setLatestRSAPITabularRow(RSAPITabularRow row)
    {
        mNextTabularRow = row;
    }

    public void close()
    {
        // Once a tabular row has been read, mark this iterator inactive so that a later open()
        // repositions it.
        if (getLatestRSAPITabularRow() != null)
        {
            mActive = false;
        }

        // The iterator returns to the result set cache for this edge instead of being released.
        getRSAPIResultSet().addIteratorToCache(getEdge().getOrdinal(), this);
    }

    private void setEod(boolean eod)
    {
        mEod = eod;
    }

    private boolean eodEncountered()
    {
        return mEod;
    }

    private void setNextRSAPIRow(RSAPIRow row)
    {
        mNextRSAPIRow = row;
    }

    private RSAPIRow getNextRSAPIRow()
    {
        return mNextRSAPIRow;
    }

    private void positionOnRow(int detailRowNumber)
    {
        // Row 1 needs no skipping; the iterator already starts at the top and reads no context.
        if (detailRowNumber == 1)
        {
            mRowNumberCalculator.setNumDetailRowsRead(0);
            setReadingFromContext(false);
            return;
        }

        if (!readUpToSpecifiedDetailRowNumber(detailRowNumber))
        {
            setEod(true);
        }
    }

    // Overrides from RSAPIEdgeIterator
    public long positionOnRow(long iDetailRowNumber, boolean fromTop)
    {
        long detailRowNumber = -1;
        // Get position of detail row
        if (fromTop == false && getNumberOfRowsRelativeToSOD() > 0)
        {
            detailRowNumber =
                mIterator.positionOnRow((getNumberOfRowsRelativeToSOD() - iDetailRowNumber), true);
        }
        else
        {
            detailRowNumber = mIterator.positionOnRow(iDetailRowNumber, fromTop);
        }

        if (detailRowNumber >= 0)
        {
            // If the number of rows is already specified - Set this one as an offset to set SOD
            // otherwise ignore the iterator in the use-flow of next() and hasNext()
            if (getNumberOfRowsRelativeToSOD() > 0)
            {
                mRowNumberCalculator.setNumDetailRowsRead((int)detailRowNumber);
            }
            // The next detail number is one past the position found. Example: positioning on
            // detail row 9 makes the next detail row 10 and the next row number 9.
            mRowNumberCalculator.setNextDetailRowNumber((int)detailRowNumber + 1);
            mRowNumberCalculator.setNextRowNumber((int)detailRowNumber);
        }
        else
        {
            // A negative result from the tabular iterator means it could not position, and callers
            // read -1 as "not positioned".
            return -1;
        }
        return detailRowNumber;
    }

    private boolean readUpToSpecifiedDetailRowNumber(int detailRowNumber)
    {
        boolean status = true;

        boolean alreadyPositionedOnDetailRow = false;

        // First try to let the tabular iterator jump straight to the row before the target; a
        // non-negative result means no reading ahead is needed.
        long currentRowNumber = positionOnRow((detailRowNumber - 1), true);

        if (currentRowNumber >= 0)
        {
            alreadyPositionedOnDetailRow = true;
        }

        // The recorded detail-to-tabular map is used only when direct positioning failed and the
        // target row was already seen on an earlier pass.
        if (!alreadyPositionedOnDetailRow && canPositionOnSpecifiedDetailRow(detailRowNumber))
        {
            positionOnPreviouslyReadRow(detailRowNumber);
        }
        else
        {
            if (moveAheadToDetailRow(detailRowNumber))
            {
                // since we have gotten this row before, the fact that we aren't perfectly
                // sitting on it doesn't matter.
                positionOnPreviouslyReadRow(detailRowNumber);
            }
            else
            {

                // couldn't get there from here, so EOD this edge.
                status = false;
            }
        }

        // Runs after every positioning so that a detail row already fetched is held back until the
        // context rows queued for it have been returned.
        correctOrderOfContextAndDetailRows();

        return status;
    }

    private void correctOrderOfContextAndDetailRows()
    {
        // While positioned in the context, a pending detail row would be returned before the
        // remaining context rows. Stash it in mFirstNonContextRow so the context rows are
        // returned first and the detail row follows once the context is exhausted.
        if (readingFromContext() == false || mContextRows.size() == 0 || nextRSAPIRowHasBeenRead())
        {
            return;
        }
        RSAPIRow row = getNextRSAPIRow();
        if (row.isDetailRow())
        {
            mFirstNonContextRow = row;
            setNextRSAPIRow(null);

            // Mark the row as read so the next call to getNext() fetches from the context rows.
            setNextRowRead(true);
        }
    }

    private boolean moveAheadToDetailRow(int detailRowNumber)
    {
        // disable adding to detail to tabular row number map.
        disableRowCounting();
        // Reads and discards rows until the next detail number passes the target. Example: target
        // 5 stops once the next detail number is 6. Reaching EOD first returns false with row
        // counting still disabled.
        while (mRowNumberCalculator.peekAtNextDetailRowNumber() <= detailRowNumber)
        {
            getNext();
            if (eodEncountered())
            {
                return false;
            }
            setNextRowRead(true);
        }
        enableRowCounting();
        // The last fetched row is left unread so the next call to next() returns it, and the read
        // count restarts at 1.
        setNextRowRead(false);
        setNumDetailRowsRead(1);
        return true;
    }

    private boolean canPositionOnSpecifiedDetailRow(int detailRowNumber)
    {
        // The detail-to-tabular map is not kept when optimized for all rows, so there is nothing
        // to position by.
        if (isOptimizedForAllRows())
        {
            return false;
        }

        int edgeOrdinal = getEdge().getOrdinal();

        int maxDetailRowRead = getRSAPIResultSet().getNumDetailRows(edgeOrdinal);
        if (maxDetailRowRead == -1)
        {
            // -1 means all rows are read and we will have to start from the begining to move
            // ahead.
            return false;
        }

        // Only rows up to the highest detail row recorded for this edge can be found again through
        // the map.
        if (maxDetailRowRead >= detailRowNumber)
        {
            // this row has already been read and don't have to position from top
            // Now, translate from detail row number to tabular row number.
            int tabularRowNumber =
                getRSAPIResultSet().getTabularRowNumber(edgeOrdinal, detailRowNumber);

            // -1 means no tabular row is known for this detail row.
            if (tabularRowNumber == -1)
            {
                return false;
            }
            return true;
        }
        return false;
    }

    private void disableRowCounting()
    {
        mRowNumberCalculator.disableRowCounting();
    }

    private void enableRowCounting()
    {
        mRowNumberCalculator.enableRowCounting();
    }

    private void setNumDetailRowsRead(int numDetailRowsRead)
    {
        mRowNumberCalculator.setNumDetailRowsRead(numDetailRowsRead);
    }

    private void positionOnPreviouslyReadRow(int detailRowNumber)
    {
        // With no map to consult, the rows are assumed to be in place already; only the context is
        // rebuilt.
        if (isOptimizedForAllRows())
        {
            constructIteratorContext(detailRowNumber);
            setNextRowRead(false);
            return;
        }

        // Obtain current detail-row number and check if the row is already set, before resorting
        // to the map
        if (getNextRSAPIRow() != null && getNextRSAPIRow().getDetailRowNumber() == detailRowNumber)
        {
            constructIteratorContext(detailRowNumber);
            setNextRowRead(false);
            return;
        }

        int edgeOrdinal = getEdge().getOrdinal();
        int tabularRowNumber =
            getRSAPIResultSet().getTabularRowNumber(edgeOrdinal, detailRowNumber);

        // A tabular row number of 0 makes one fetch with row counting enabled, instead of scanning
        // for the tabular row.
        if (tabularRowNumber == 0)
        {
            enableRowCounting();
            forcedGetNext();
        }
        else
        {
            disableRowCounting();
            // Skips tabular rows until the recorded tabular row number is reached, then past any
            // non-detail rows to the detail row. Row counting stays off so the skipped rows do not
            // change the numbering.
            while (peekAtNextTabularRow() != null
                   && peekAtNextTabularRow().getRowNumber() != tabularRowNumber)
            {
                forcedGetNext();
            }

            while (peekAtNextTabularRow() != null && peekAtNextTabularRow().isDetail() == false)
            {
                forcedGetNext();
            }

            // The context is built only if a detail row was found; the iterator may have run out.
            if (peekAtNextTabularRow() != null)
            {
                constructIteratorContext(detailRowNumber);
            }

            enableRowCounting();
        }
        // Marks the row as consumed so the next getNext() fetches a fresh one.
        setNextRowRead(true);
    }

    private void forcedGetNext()
    {
        setNextRowRead(true);
        getNext();
    }

    private void constructIteratorContext(int detailRowNumber)
    {
        if (!includeContext())
        {
            setReadingFromContext(false);
            return;
        }

        // Without a pending row there is no rowset whose ancestors could supply context.
        if (mNextRSAPIRow == null)
        {
            return;
        }

        int edgeOrdinal = getEdge().getOrdinal();

        RSAPIContextInformation contextInfo = new RSAPIContextInformation();
        HashSet<Integer> rowsetIdsProcessed = new HashSet<Integer>();
        RSAPIEdgeRowset currentRowset = (RSAPIEdgeRowset)mNextRSAPIRow.getRowset();

        if (currentRowset != null)
        {
            // Context is gathered for the current rowset and each of its ancestor rowsets, in
            // rowset id order.
            for (int i = 0; i < getEdge().getNumRowsets(); ++i)
            {
                if (i == currentRowset.getRowsetId()
                    || currentRowset.isAncestorRowset(getEdge().getRowset(i), true))
                {
                    addToContextRows(edgeOrdinal, detailRowNumber, contextInfo, rowsetIdsProcessed,
                                     i);
                }
            }
        }
        setReadingFromContext(true);
    }

    private void addToContextRows(int edgeOrdinal, int detailRowNumber,
                                  RSAPIContextInformation contextInfo,
                                  HashSet<Integer> rowsetIdsProcessed, int rowsetId)
    {
        // A rowset can be reached both directly and as another rowset's header, so each one is
        // added only once.
        if (rowsetIdsProcessed.contains(new Integer(rowsetId)))
        {
            return;
        }

        RSAPIEdgeRowset rowset = getEdge().getRowsets()[rowsetId];

        // See if rowset has a header rowset defined. If so process it before processing the current
        // rowset. This maintains the ordering that
        // we need to read headers.
        if (rowset.getHeaderRowset() != null)
        {
            addToContextRows(edgeOrdinal, detailRowNumber, contextInfo, rowsetIdsProcessed, rowset
                .getHeaderRowset().getRowsetId());
        }

        RSAPIContextInformation contextInfoReturned =
            getRSAPIResultSet().getContextInformation(edgeOrdinal, rowsetId, detailRowNumber,
                                                      contextInfo);

        if (contextInfoReturned != null)
        {
            // Add the context row.
            RSAPITabularRow tabularRow = contextInfoReturned.getTabularRow();
            if (tabularRow != null)
            {
                // Detail rows are not queued as context; only their row-number offset is applied
                // below.
                if (!tabularRow.isDetail())
                {
                    mContextRows.put(tabularRow.copy());

                    // Add a compensation to the row number so the the detail row will be built
                    // with the correct row number.
                    mRowNumberCalculator.setNextRowNumber(rowsetId, contextInfoReturned
                        .getStartingRowsetRowNumber());
                }
            }

            // Add a compensation to the row number so the the detail row will be built
            // with the correct row number.
            mRowNumberCalculator.setNextRowNumber(rowsetId, contextInfoReturned
                .getStartingRowsetRowNumber());
            // Marked as processed only when context information was found, so a rowset with none
            // may be looked up again.
            rowsetIdsProcessed.add(new Integer(rowsetId));
        }
    }

    // Internal fetch of the next row for this edge. Rows come either from the pending context
    // rows or from the tabular iterator; the fetched row becomes the next RSAPI row.
    private void getNext()
    {
        if (eodEncountered())
        {
            // If EOD this combo of rowset is already fetched
            return;
        }

        if (nextRSAPIRowHasBeenRead())
        {
            // The previous row has been consumed, so fetch another one.
            // Update maximum rows if defined and exceeded for current edge
            int maxRowsRetrieved = getEdge().getMaxRowsRetrieved();
            if (maxRowsRetrieved != 0)
            {
                // Example: a limit of 100 allows fetching while the next detail number is at most
                // 101, so detail row 100 can still be read. The next fetch after that throws.
                if ((getNextDetailRowNumber() - 1) > maxRowsRetrieved)
                {
                    throw new XQERuntimeException(XQEMessageKeys.V5_MaxRowsRetrievedExceeded,
                                                  new Integer(maxRowsRetrieved).toString(),
                                                  getEdge().getDataset().getRefQueryName());
                }
            }

            // If we have read all the rows required (if asking for a sepcific range). and no
            // indication that we are in a list control break here - and there are no context rows
            // remaining we must EOD.
            if (mRowNumberCalculator.readAllRequiredDetailRows() && !processingFinalFooters()
                && mContextRows.isEmpty())
            {
                setEod(true);
                return;
            }

            // See if we are just finishing up the detail row from the context rows - if so, we will
            // have a row stashed
            // away that can't be returned until ALL of the rows from all of the rowsets are
            // returned.
            if (mContextRows.isEmpty() && mFirstNonContextRow != null)
            {
                setNextRSAPIRow(mFirstNonContextRow);
                mRowNumberCalculator.setNextRowNumber(mFirstNonContextRow.getRowsetId(),
                                                      mFirstNonContextRow.getRowNumber());
                mFirstNonContextRow = null;
                setNextRowRead(false);
                return;
            }

            // No rows to finish the detail row - so get one.
            setLatestRSAPITabularRow(retrieveNextRow());
            // A null row marks the end of data. The detail-to-tabular map and the total detail-row
            // count are published so later iterators can position directly.
            if (getLatestRSAPITabularRow() == null)
            {
                updateDetailRowToTabularRowMap();
                setNumDetailRowsInResultSet(true);
                setEod(true);

                // Since we are at EOD on this edge there can't be a next RSAPIRow to return.
                setNextRSAPIRow(null);
                return;
            }
            setNextRowRead(false);
            constructRowOfData();

            // While only trailing footers are wanted, the first row that is neither footer nor
            // header ends the edge.
            if (processingFinalFooters())
            {
                if ((getNextRSAPIRow().isFooter() == false)
                    && (getNextRSAPIRow().isHeader() == false))
                {
                    setEod(true);

                    // Since we are at EOD on this edge there can't be a next RSAPIRow to return.
                    setNextRSAPIRow(null);
                    return;
                }
            }
            else
            {
                // After the last requested detail row, a following footer is still returned so the
                // control break is complete.
                if (mRowNumberCalculator.readAllRequiredDetailRows())
                {
                    RSAPITabularRow row = peekAtNextTabularRow();
                    if (row != null)
                    {
                        if (row.isFooter())
                        {
                            setProcessingFinalFooters(true);
                        }
                    }
                }
            }
        }
    }

    private void updateDetailRowToTabularRowMap()
    {
        if (!isOptimizedForAllRows())
        {
            getRSAPIResultSet().setTabularRowNumbers(getEdge().getOrdinal(),
                                                     mDetailRowNumberToTabularRowNumberMap);
        }
    }

    private void addDetailRowToTabularRowMap(RSAPITabularRow tabularRow, RSAPIRow row)
    {
        if (!isOptimizedForAllRows() && row.isDetailRow())
        {
            Integer detailRowNumber = XQEIntegerPool.getInteger(row.getDetailRowNumber());
            Integer tabularRowNumber = XQEIntegerPool.getInteger(tabularRow.getRowNumber());
            mDetailRowNumberToTabularRowNumberMap.put(detailRowNumber, tabularRowNumber);
        }
    }

    private RSAPITabularRow peekAtNextTabularRow()
    {
        return mIterator.peek();
    }

    private RSAPITabularRow retrieveNextRow()
    {
        RSAPITabularRow row = retrieveNextRowFromContext();
        if (row != null)
        {
            return row;
        }
        return retrieveNextRowFromIterator();
    }

    private RSAPITabularRow retrieveNextRowFromContext()
    {
        RSAPITabularRow row = null;
        if (readingFromContext() && includeContext())
        {
            if (!mContextRows.isEmpty())
            {
                // Context rows are taken in queue order. A row whose sibling rowset also has a
                // queued row is dropped along with its descendants, and the next row is tried.
                while (true)
                {
                    row = (RSAPITabularRow)mContextRows.take();
                    if (contextRowHasSiblingInContext(row))
                    {
                        // Filter out any descendants.
                        removeDescendantsFromContextRows(row);
                    }
                    else
                    {
                        // done with contex rows.
                        if (mContextRows.isEmpty())
                        {
                            setReadingFromContext(false);
                        }
                        return row;
                    }
                }
            }
        }
        return row;
    }

    private boolean contextRowHasSiblingInContext(RSAPITabularRow row)
    {
        // Return quickly if this context row doesn't have a sibling rowset
        RSAPIEdgeRowset siblingRowset = row.getRowset().getSiblingRowset();
        if (siblingRowset == null)
        {
            return false;
        }

        // Look through the remaining context rows for a row of the sibling rowset.
        for (int i = 0; i < mContextRows.size(); ++i)
        {
            RSAPITabularRow contextRow = (RSAPITabularRow)mContextRows.get(i);
            if (row.getRowset().getSiblingRowset() == contextRow.getRowset())
            {
                return true;
            }
        }
        return false;
    }

    private void removeDescendantsFromContextRows(RSAPITabularRow row)
    {
        // Loop through remaining context rows and remove any descendants
        // of the tabular row.
        for (int i = 0; i < mContextRows.size(); ++i)
        {
            // After a removal the index steps back so the row moved into the removed slot is checked.
            RSAPITabularRow contextRow = (RSAPITabularRow)mContextRows.get(i);
            if (mIterator.rowIsDescendant(row.getRowsetId(), contextRow.getRowsetId()))
            {
                // contextRow is a descendant - discard it.
                mContextRows.remove(contextRow);
                --i;
            }
        }
    }

    private boolean readingFromContext()
    {
        return mReadingFromContext;
    }

    private void setReadingFromContext(boolean readFromContext)
    {
        mReadingFromContext = readFromContext;
    }

    private RSAPITabularRow retrieveNextRowFromIterator()
    {
        if (mIterator == null)
        {
            return null;
        }

        RSAPITabularRow row = mIterator.next();
        if (row == null)
        {
            return null;
        }

        // if we are only retrieving footers, and encountered a non-footer row, then this is no
        // longer
        // a list that has a control break at this point.
        if (processingFinalFooters() && !row.isFooter())
        {
            setProcessingFinalFooters(false);
            return null;
        }
        if (row.isHeader() || row.isControlBreak())
        {
            // Have to add offset to row number so the correct rows are returned on reset operation.
            addRowToEdgeContextInformation(row);
        }
        return row;

    }

    private void addRowToEdgeContextInformation(RSAPITabularRow row)
    {
        RSAPIContextInformation contextInfo = new RSAPIContextInformation();
        getRSAPIResultSet().getContextInformation(getEdge().getOrdinal(), row.getRowsetId(),
                                                  getPreviousDetailRowNumber(), contextInfo);
        contextInfo.setTabularRow((RSAPITabularRow)row.copy());

        // The starting detail and rowset row numbers are recorded so replayed context rows resume
        // numbering correctly.
        contextInfo.setStartingDetailRowNumber(getNextDetailRowNumber());
        contextInfo.setRowsetRowNumber(getNextRowNumber(row.getRowsetId()));
        getRSAPIResultSet()
            .setContextInformation(getEdge().getOrdinal(), row.getRowsetId(), contextInfo);
    }

    private int getPreviousDetailRowNumber()
    {
        // Example: if the next detail number is 8, the previous one is 7.
        return mRowNumberCalculator.peekAtNextDetailRowNumber() - 1;
    }

    protected int getNextDetailRowNumber()
    {
        return mRowNumberCalculator.peekAtNextDetailRowNumber();
    }

    private int getNextRowNumber(int rowsetId)
    {
        return mRowNumberCalculator.peekAtNextRowsetRowNumber(rowsetId);
    }

    private void setNumDetailRowsInResultSet(boolean allRowsRead)
    {
        // The detail-row count stored is one less than the next detail number, i.e. the number of
        // detail rows read.
        getRSAPIResultSet().setNumDetailRows(getEdge().getOrdinal(),
                                             (getNextDetailRowNumber() - 1), allRowsRead);
    }

    private void setProcessingFinalFooters(boolean value)
    {
        mProcessingFinalFooters = value;
    }

    private boolean processingFinalFooters()
    {
        return mProcessingFinalFooters;
    }

    protected int getStartingRowNumberRelativeToSOD()
    {
        return mStartRowNumber;
    }

    protected int getNumberOfRowsRelativeToSOD()
    {
        return mNumRows;
    }

    public void release()
    {
        // Every later use fails after release, since the row arrays and maps are cleared. A
        // failure while releasing the tabular iterator is logged rather than thrown, and the
        // reference is still cleared.
        mContextRows.clear();
        mDataItemToColumnMaps = null;

        if (mDetailRowNumberToTabularRowNumberMap != null)
        {
            mDetailRowNumberToTabularRowNumberMap.clear();
        }

        if (mIterator != null)
        {
            try
            {
                mIterator.release();
            }
            catch (Exception ex)
            {
                mErrorLogger.log(ex);
            }
            finally
            {
                mIterator = null;
            }
        }

        mRows = null;
    }
}
