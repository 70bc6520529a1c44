package com.norbevia.xqe.data.providers.olap.essbase;

import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.data.providers.ProviderScrollableCellIteratorBase;
import com.norbevia.xqe.data.values.DataValueFactory;
import com.norbevia.xqe.data.values.DoubleValue;
import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.data.values.Value;
import com.norbevia.xqe.format.FormatId;
import com.norbevia.xqe.resultset.interfaces.ICell;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.trace.XQELog;
import com.norbevia.xqe.trace.XQELogger;
import com.essbase.api.dataquery.IEssMdDataSet;

/**
 * Cell Iterator implementation for Essbase.
 *
 */
public class EssbaseCellIterator extends ProviderScrollableCellIteratorBase
{
    private final IEssMdDataSet essmddata;
    private final EssbaseWrappers essbaseAPI;
    /** Essbase does a "cursor" walk over its data. This keeps track of whether there's any more
     *  cells to read over or not. */
    boolean mHasNext = false;
    private final XQELogger logger = XQELog.getLogger(
            ServiceEnumeration.XQEODP,
            "Essbase",
            "DataQuery",
            LogLevel.TRACE);

    private final EssbaseFormatter formatHelper;
    private ICell currentCell = null;
    private long nextOrdinal = -1;
    private boolean bHasNextCalled = false;
    private final int cellCount;

    /**
     * Create an iterator over the Essbase data set and initialize the formatter
     */
    EssbaseCellIterator(EssbaseResultSet resultSet,
                        XDataContext xDataContext,
                        IEssMdDataSet inmddata,
                        EssbaseFormatter theFormatHelper,
                        Integer theNodeId)
    {
        // The cell count is read once here, so every scan below is bounded by the size of the data
        // set at construction.
        super(resultSet, xDataContext, theNodeId);
        essmddata = inmddata;
        essbaseAPI = resultSet.getEssAPI();
        formatHelper = theFormatHelper;
        cellCount = essbaseAPI.getCellCount(essmddata);
    }

    /**
     * Check if Essbase cursor has ore values to walk over
     */
    public boolean hasNext()
    {
        /**
         * Most cells of a crosstab may be empty, so rather than assuming every cell has data,
         * scan forward for the next cell that has a value.
         */

        if (!bHasNextCalled)
        {
            // Find the next index that has a non-null value.
            for (int i = (int) currentOrdinal + 1; i < cellCount; i++)
            {
                // Missing and no-access cells are skipped, so iteration only visits cells that
                // hold a value.
                if (isCellValueNotNull(i))
                {
                    nextOrdinal = i;
                    break;
                }
            }
            // nextOrdinal is kept from the last successful scan. When nothing new is found it is
            // at most currentOrdinal, which ends iteration.
            if (nextOrdinal > currentOrdinal)
            {
                mHasNext = true;
            }
            else
            {
                mHasNext = false;
            }
            // The result is cached until fetchCell or previous moves the cursor, so repeated
            // hasNext calls do not rescan.
            bHasNextCalled = true;
        }

        return mHasNext;
    }

    /**
     * Return next cell instance from Essbase data.
     */
    public ICell nextImpl()
    {
        if (!bHasNextCalled)
        {
            hasNext();
        }

        if (mHasNext)
        {
            fetchCell(nextOrdinal);
        }
        else
        {
            /**
             * There is no more data, so set the current index to the max number of cells.
             */
            currentCell = null;
            // Parking the cursor at cellCount makes later hasNext scans start past the end and
            // return false.
            currentOrdinal = cellCount;
        }
        return currentCell;
    }

    /**
     * Return the current cell.
     */
    public ICell current()
    {
        return currentCell;
    }

    /**
     * Return true it is able to move to the desired ordinal
     */
    public boolean absolute(long index)
    {
        // Returning true without a fetch keeps currentCell as it is; after previous() runs off the
        // start, absolute(-1) reports true with no cell.
        if(index == currentOrdinal)
        {
            return true;
        }

        if (index < 0 || index >= cellCount) // first index that is actually out of range.
        {
            return false;
        }
        // An in-range ordinal whose cell is missing or no-access still moves the cursor, but
        // leaves currentCell null.
        fetchCell(index);
        return true;
    }

    /**
     * Move cursor to the beginning of data
     */
    public boolean reset()
    {
        return absolute(0);
    }

    private boolean isCellValueNotNull(int cellOrdinal)
    {
        return !essbaseAPI.isMissingCell(essmddata, cellOrdinal) &&
               !essbaseAPI.isNoAccessCell(essmddata, cellOrdinal);
    }

    /**
     * Get the cell at the requested ordinal
     */
    private ICell fetchCell(long ordinal)
    {
        int cellOrdinal = (int) ordinal;
        EssbaseCell cell = null;
        if (isCellValueNotNull(cellOrdinal))
        {
            // Get the value from Essbase and create a new DoubleValue to store it in.
            double dbl = essbaseAPI.getCellValue(essmddata, cellOrdinal);
            // The double is boxed to a Double and unboxed again below; the value stored is
            // unchanged.
            Object result = (Object)dbl;
            IValue value = DataValueFactory.createDoubleValue();
            ((DoubleValue)value).set(((Double) result).doubleValue());

            // set the format on the value
            FormatId formatId = formatHelper.findMeasureFormatID(cellOrdinal);
            // Without a measure format for this ordinal, the value keeps its default format.
            if (formatId != null)
            {
                ((Value) value).setFormatId(formatId);
            }

            // Create the EssbaseCell and set its information.
            cell = new EssbaseCell();
            cell.setValue(value);
            cell.setOrdinal(ordinal);
        }
        currentCell = cell;
        currentOrdinal = ordinal;

        // regardless of the above, set the flag to recompute hasNext on next call
        bHasNextCalled = false;

        return currentCell;
    }

    public boolean hasPrevious()
    {
        // Check with the previous index to see if it has a non-null value.
        for (int i = (int) currentOrdinal - 1; i > -1; i--)
        {
            if (isCellValueNotNull(i))
            {
                return true;
            }
        }
        return false;
    }

    public ICell previous()
    {
        // Walk backwards until the index has a non-null value. If suitable, fetch the cell.
        for(int i = (int) currentOrdinal - 1; i > -1; i--)
        {
            if (isCellValueNotNull(i))
            {
                fetchCell(i);
                return currentCell;
            }
        }
        currentCell = null;
        // Running off the start puts the cursor before the first cell, so the next forward scan
        // begins at ordinal 0.
        currentOrdinal = -1;
        bHasNextCalled = false;
        return null; // indicates hasNextCell = false (or hasPrevious == false)
    }

    public ICell byOrdinal(long ordinal)
    {
        if(!absolute(ordinal))
        {
            return null;
        }

        return currentCell;
    }

    /**
     *  Release the iterator state.
     */
    public void releaseImpl()
    {
        if (logger != null)
        {
            if (logger.isOn())
            {
                logger.log("Release called on CellIterator.");
            }
        }

        // After release, hasNext returns false only until the next fetch clears the cached flag.
        mHasNext = false;
        currentCell = null;
    }
}
