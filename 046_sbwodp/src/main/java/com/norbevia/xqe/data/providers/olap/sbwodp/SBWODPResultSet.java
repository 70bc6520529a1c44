/*
 * Wraps the outcome of one executed MDX query. The constructor reads the axis descriptions from
 * the SAP data once, and later calls use that array, the handler and the data to build axis and
 * cell iterators, count and size axes, and load dimensions. Iterators get their IDs from two
 * static counters shared by every instance. getCellIterator and getAxisSize fetch fresh data
 * through the handler on each call, and getAxisSize releases what it fetched. releaseImpl releases
 * the handler and data once and then sets both to null.
 */
package com.norbevia.xqe.data.providers.olap.sbwodp;

import com.norbevia.xqe.bibushandler.OperationCanceledException;
import com.norbevia.xqe.data.providers.ProviderResultSetBase;
import com.norbevia.xqe.data.providers.olap.MDXQueryArguments;
import com.norbevia.xqe.metadata.ICube;
import com.norbevia.xqe.metadata.IDimension;
import com.norbevia.xqe.resultset.interfaces.ICubeResultSet;
import com.norbevia.xqe.resultset.interfaces.ITuple;
import com.norbevia.xqe.resultsets.md.XCellIterator;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.XIterator;
import com.norbevia.xqe.runtree.XScrollableCellIterator;
import com.norbevia.xqe.runtree.XScrollableIterator;
import com.norbevia.xqe.trace.LogLevel;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Handles a SBWODP cube result set, giving access to the axes and cells of an
 * executed MDX query.
 */
public class SBWODPResultSet extends ProviderResultSetBase implements ICubeResultSet
{
    /**
     * Becomes true on the first releaseImpl call and stays true. Later calls only log an error and
     * do not release the handler and data again.
     */
    private volatile boolean isReleased = false;
    private static final long serialVersionUID = 1L;
    private ICube mCube = null;
    /**
     * Filled once by the constructor from sapData. getAxisIterator, isAxisSlicer, getDimensions
     * and getAxisSize index it directly by axis number, so an out-of-range number throws
     * ArrayIndexOutOfBoundsException.
     */
    private final SBWODPAxisInfo[] sapAxes;
    /**
     * Set only by setHasSlicer. Once true, getNumAxes leaves one axis out of its count.
     */
    private boolean hasSlicer = false;
    private SBWODPSAPData sapData = null;
    /**
     * Works as a single-entry cache for getDimensions. dimensionsAxis records which axis the
     * cached array belongs to, and -1 means nothing has been loaded yet.
     */
    private IDimension[] dimensions = null;
    private int dimensionsAxis = -1;
    private SBWODPMDXHandler mdxHandler = null;

    /**
     * Both counters are static, so IDs are unique across all result sets in the process, not per
     * instance. The axis counter hands out 0 first through getAndIncrement, while the cell counter
     * hands out 1 first through incrementAndGet.
     */
    private static AtomicInteger axisIterID = new AtomicInteger(0);
    private static AtomicInteger cellIterID = new AtomicInteger(0);

    public SBWODPResultSet(SBWODPDataProvider provider, XDataContext xDataContext, MDXQueryArguments queryArguments,
            SBWODPMDXHandler handler, SBWODPSAPData data) throws SBWODPException
    {
        super(provider, xDataContext, queryArguments.getRunLocale());

        if (SBWODPLog.isOn("DataQuery", LogLevel.TRACE))
        {
            SBWODPLog.getLogger("DataQuery").log(LogLevel.TRACE, "Constructing result set.");
        }
        this.mCube = queryArguments.getCube();
        this.mdxHandler = handler;
        this.sapData = data;
        // release() runs before the exception is rethrown, because a caller whose constructor call
        // fails gets no object back and so has nothing on which to call it later.
        try
        {
            sapAxes = SBWODPAxisInfo.getAllAxes(sapData, this);
        }
        catch (SBWODPException e)
        {
            release();
            throw e;
        }

    }

    public void setHasSlicer()
    {
        hasSlicer = true;
    }

    public int getNumAxes()
    {
    	// Example: with three entries in sapAxes and setHasSlicer already called, this returns 2.
    	if (hasSlicer)
    	{
    		return sapAxes.length - 1;
    	}
        return sapAxes.length;
    }

    public String getKeyDate()
    {
        return mdxHandler.getKeyDate();
    }

    public XIterator getAxisIterator(int axisKey) throws SBWODPException
    {
        SBWODPAxisIterator iter = null;

        // The ID is taken before construction, so a failed construction still uses up a number.
        int id = axisIterID.getAndIncrement();

        try
        {
            // Only SBWODPException is caught, and it is rewrapped as ERR_GET_AXIS_ITER with the
            // original as its cause. Other runtime exceptions from the constructor pass through
            // unchanged.
            iter = new SBWODPAxisIterator(this, getDataContext(), mCube, sapAxes[axisKey], mdxHandler.getNodeID(), id);
        }
        catch (SBWODPException e)
        {
            throw new SBWODPException(SBWODPMessageKeys.ERR_GET_AXIS_ITER, e);
        }

        if (SBWODPLog.isOn("DataQuery", LogLevel.TRACE))
        {
            SBWODPLog.getLogger("DataQuery").log(
                    LogLevel.TRACE,
                    "Returning AxisIterator for Axis: " + axisKey + " with ID: " + id + " and nodeID: "
                            + mdxHandler.getNodeID());
        }

        return iter;
    }

    public ITuple getSlicer() throws SBWODPException
    {
        return (ITuple) null;
    }

    public boolean isAxisSlicer(int axisno)
    {
        return sapAxes[axisno].isSlicer();
    }

    public XCellIterator getCellIterator() throws SBWODPException
    {

        SBWODPSAPData cellData = null;

        try
        {
            // Fetches cell data through the handler with arguments 0, 0, and rewraps any
            // SBWODPException as ERR_GET_CELL_ITER. The returned data is passed to the new
            // iterator and is not released here.
            cellData = mdxHandler.executeGetCellDataFunction(0, 0);
        }
        catch (SBWODPException e)
        {
            throw new SBWODPException(SBWODPMessageKeys.ERR_GET_CELL_ITER, e);
        }

        int id = cellIterID.incrementAndGet();

        SBWODPCellIterator iter = new SBWODPCellIterator(this, getDataContext(), cellData, nodeId, id);

        if (SBWODPLog.isOn("DataQuery", LogLevel.TRACE))
        {
            SBWODPLog.getLogger("DataQuery").log(
                    LogLevel.TRACE,
                    "Returning CellIterator with ID: " + id + " and Node ID: " + mdxHandler.getNodeID());
        }

        return iter;
    }

    public XScrollableIterator getScrollableAxisIterator(int axisNumber)
    {
        throw new UnsupportedOperationException();
    }

    public XScrollableCellIterator getScrollableCellIterator()
    {
        throw new UnsupportedOperationException();
    }

    public IDimension[] getDimensions(int axisNumber)
    {
        // Reloads only when the requested axis differs from the cached one, so calls for axes 0,
        // 0, 1, 0 load three times. The same cached array is returned to every caller until a
        // different axis is requested.
        if (dimensions == null || dimensionsAxis != axisNumber)
        {
            dimensions = SBWODPAxisInfo.getDimensions(sapData, axisNumber, sapAxes[axisNumber].getDimensionNum());
            dimensionsAxis = axisNumber;
        }

        return dimensions;
    }

    public int getNumTabularMeasures()
    {
        return 0;
    }

    public int getNumDataItemForSummary(int rowsetId)
    {
        return 0;
    }

    public long getAxisSize(int axisNumber) throws SBWODPException
    {
        long size = 0;

        SBWODPSAPData axisData = null;
        try
        {
            // Requests the axis data with bounds 0, 0 and derives the tuple count from its rows. A
            // null result leaves the size at 0.
            axisData = mdxHandler.executeGetAxisDataFunction(sapAxes[axisNumber].getAxisKey(), 0, 0);

            if (axisData != null)
            {
                long rowCount = axisData.getRowCount(2);

                // A nonzero row count must divide exactly by the axis's dimension count: 12 rows
                // over 3 dimensions gives 4, while 10 rows over 3 throws ERR_GET_AXIS_SIZE. Zero
                // rows returns 0 without dividing.
                if (rowCount != 0)
                {
                    int dimNum = sapAxes[axisNumber].getDimensionNum();

                    if (rowCount % dimNum != 0)
                    {
                        throw new SBWODPException(SBWODPMessageKeys.ERR_GET_AXIS_SIZE);

                    }
                    size = rowCount / dimNum;
                }
                else
                {
                    size = rowCount;
                }
            }
        }
        finally
        {
            // Runs on normal return and on exceptions, including the ERR_GET_AXIS_SIZE thrown
            // above, so fetched axis data is released on every path.
            if (axisData != null)
            {
                axisData.release();
            }
        }

        return size;
    }

    /**
     * Passes the call straight to the handler. Unlike getAxisSize, it leaves releasing the
     * returned data to the caller.
     */
    public SBWODPSAPData executeGetAxisDataFunction(int axis, int iStartTuple, int iEndTuple) throws SBWODPException
    {
        return mdxHandler.executeGetAxisDataFunction(axis, iStartTuple, iEndTuple);
    }

    /**
     * Lets long-running work stop by throwing OperationCanceledException once the handler reports
     * that it is cancelled.
     */
    public void checkForCancel() throws OperationCanceledException
    {
        if (mdxHandler.isCanceled())
        {
            throw new OperationCanceledException();
        }
    }

    /**
     * Being synchronized together with the isReleased check lets only the first call release the
     * handler and data, and each is then set to null. super.releaseImpl sits in finally, so the
     * base class release runs on every call, even a repeated one or one where releasing the
     * handler throws.
     */
    @Override
    protected synchronized void releaseImpl()
    {
        try
        {
            if (SBWODPLog.isOn("DataQuery", LogLevel.TRACE))
            {
                SBWODPLog.getLogger("DataQuery").log(LogLevel.TRACE,
                        "Releasing SBWODPResultSet with Node ID: " + mdxHandler.getNodeID());
            }

            if (!isReleased)
            {
                isReleased = true;
                if (mdxHandler != null)
                {
                    mdxHandler.release();
                    mdxHandler = null;
                }

                if (sapData != null)
                {
                    sapData.release();
                    sapData = null;
                }

            }
            else
            {
                SBWODPLog.getLogger("DataQuery").log(LogLevel.ERROR,
                        "Attempt to Release previously released SBWODPResultSet.");
            }
        }
        finally
        {
            super.releaseImpl();
        }
    }

}
