package com.norbevia.xqe.data.providers.olap.snwodp;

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
 * This class implements a ResultSet for the SNWODPDataProvider. This
 * interface defines how to describe and traverse the result of a query
 * for the various dataset types (flat table, dimensional with axis and cell
 * accessors, etc).
 *
 */
public class SNWODPResultSet extends ProviderResultSetBase implements ICubeResultSet {
    /**
     * Volatile so a repeated release from another thread sees the flag; releaseImpl is also
     * synchronized, which makes the check-and-set atomic.
     */
    private volatile boolean isReleased = false;

    private static final long serialVersionUID = 1L;
    private ICube mCube = null;
	private final SNWODPAxisInfo[] sapAxes;
	
	private boolean hasSlicer = false;
	
	private SNWODPSAPData sapData = null;
	
	private IDimension[] dimensions = null;

	private int dimensionsAxis = -1;

	private SNWODPMDXHandler mdxHandler = null;
	
	/**
	 * Static counters, so iterator IDs are unique across all result sets in the process and exist
	 * only to tell iterators apart in trace output.
	 */
	private static AtomicInteger axisIterID = new AtomicInteger(0);
	private static AtomicInteger cellIterID = new AtomicInteger(0);

	/**
	 * Constructs the ResultSet.
	 * @param provider
	 * @param xDataContext
	 * @throws SNWODPException
	 */
	public SNWODPResultSet(SNWODPDataProvider provider, XDataContext xDataContext,
			MDXQueryArguments queryArguments, SNWODPMDXHandler mdxHandler, SNWODPSAPData data) throws SNWODPException
	{
		super(provider, xDataContext, queryArguments.getRunLocale());
		if (SNWODPLog.isOn("DataQuery", LogLevel.TRACE )) {
			SNWODPLog.getLogger("DataQuery").log(LogLevel.TRACE, "Constructing result set." );
		}
		
		mCube = queryArguments.getCube();
		
		this.mdxHandler = mdxHandler;
		
		sapData = data;
		
		// If axis lookup fails, the handler and data passed in are released here before
		// rethrowing, because the caller never gets a result set to release.
		try {
			// Get all axes details
			sapAxes = SNWODPAxisInfo.getAllAxes(sapData, this);
		} catch (SNWODPException e) {
			release();
			throw e;
		}
		
	}

	public void setHasSlicer() {
		hasSlicer = true;
	}

	/**
	 * When a slicer is present it occupies one entry of sapAxes, so it is excluded from the count;
	 * for example, three SAP axes with a slicer report two.
	 */
	public int getNumAxes() {
		if (hasSlicer) {
			return sapAxes.length - 1;
		} else {
			return sapAxes.length;
		}
	}

	public String getKeyDate() {
		return mdxHandler.getKeyDate();
	}
	
	/**
	 * Retrieves the requested Axis Iterator.
	 * @param axisKey The Axis key.
	 */
	public XIterator getAxisIterator( int axisKey ) throws SNWODPException {
		SNWODPAxisIterator iter = null;
		// getAndIncrement gives the first axis iterator ID 0, while cell iterators use
		// incrementAndGet and start at 1.
		int id = axisIterID.getAndIncrement();
		
		try {
			iter = new SNWODPAxisIterator(this, getDataContext(),
					mCube, sapAxes[axisKey], mdxHandler.getNodeID(),  id);
		} catch (SNWODPException e) {
			throw new SNWODPException (SNWODPMessageKeys.ERR_GET_AXIS_ITER, e);
		}
		
		if (SNWODPLog.isOn("DataQuery", LogLevel.TRACE)) {
			SNWODPLog.getLogger("DataQuery").log(LogLevel.TRACE, "Returning AxisIterator for Axis: "+
					axisKey + " with ID: " + id + " and nodeID: " + mdxHandler.getNodeID());
		}
		
		return iter;
	}
	
	public ITuple getSlicer() throws SNWODPException {
		// Not needed: the slicer is iterated like a normal axis
		return null;
	}
	
	public boolean isAxisSlicer(int axisno) {
		return sapAxes[axisno].isSlicer();
	}

	/**
	 * Retrieves the Cell Iterator, which must be closed by the caller.
	 */
	public XCellIterator getCellIterator() throws SNWODPException {
		SNWODPSAPData cellData = null;

		try {
			// Passing (0, 0) as the tuple range asks the handler for cell data without a
			// caller-chosen range; the returned data is owned by the new iterator.
			cellData = mdxHandler.executeGetCellDataFunction(0, 0);
		} catch (SNWODPException e) {
			throw new SNWODPException (SNWODPMessageKeys.ERR_GET_CELL_ITER, e);
		}
		
		int id = cellIterID.incrementAndGet();
		SNWODPCellIterator iter = new SNWODPCellIterator(this,
				getDataContext(), cellData, nodeId, id);

		if (SNWODPLog.isOn("DataQuery", LogLevel.TRACE)) {
			SNWODPLog.getLogger("DataQuery").log(LogLevel.TRACE, "Returning CellIterator with ID: "+
													id + " and Node ID: " + mdxHandler.getNodeID());
		}
		
		return iter;
	}
	
	/**
	 * Retrieves the requested Axis Iterator, which must be closed by the caller.
	 */
	public XScrollableIterator getScrollableAxisIterator(int axisNumber) {
		throw new UnsupportedOperationException();
	}
	
	/**
	 * Retrieves the cell iterator, which must be closed by the caller.
	 */
	public XScrollableCellIterator getScrollableCellIterator() {
		throw new UnsupportedOperationException();
	}
	
	/**
	 * Returns the IDimension for the specified axis among all Dimensions in the result set.
	 */
	public IDimension[] getDimensions(int axisNumber) {
		// The most recently requested axis is cached; a different axisNumber reloads the array.
		if (dimensions == null || dimensionsAxis != axisNumber) {
			dimensions = SNWODPAxisInfo.getDimensions(sapData, axisNumber, sapAxes[axisNumber].getDimensionNum());
			dimensionsAxis = axisNumber;
		}

		return dimensions;
	}

    /**
     * The number of measures in a tabular context.
     */
    public int getNumTabularMeasures(){
        return 0;
    }

    /**
     * The number of data items for a summary.
     * @param i index
     * @return the number of data items for a summary.
     */
    public int getNumDataItemForSummary(int i){
        return 0;
    }

    /**
     * Returns the size of the requested Request Axis.
     * @param axisNumber The numerical Axis # (as found in XCellCoord objects).
     */
    public long getAxisSize(int axisNumber) throws SNWODPException {
    	// Returns 0 when the handler gives no data or no rows.
    	long size = 0;
    	SNWODPSAPData axisData = null;
    	
    	try {
        	axisData = mdxHandler.executeGetAxisDataFunction(sapAxes[axisNumber].getAxisKey(), 0, 0);
        	
        	if (axisData == null) {
        		return size;
        	}
        	
    		// table 2 holds the axis data rows
    		long rowCount = axisData.getRowCount(2);
    		
    		if (rowCount == 0) {
    			return rowCount;
    		}
    		
    		int dimNum = sapAxes[axisNumber].getDimensionNum();
    		
    		// A remainder means the rows do not form whole tuples, so this is reported as an error
    		// rather than rounded.
    		if (rowCount % dimNum != 0) {
    			throw new SNWODPException(SNWODPMessageKeys.ERR_GET_AXIS_SIZE);
    		}
    		
    		size = rowCount / dimNum;
    	}
    	finally {
    		// The axis data is fetched only to count rows and is always released here, including
    		// when the size check throws.
    		if (axisData != null) {
    			axisData.release();
    		}
    	}

    	return size;
    }

	/**
	 * Execute the MDX Function to get the Axis Data
	 * @param axis
	 * @param iStartTuple
	 * @param iEndTuple
	 */
	public SNWODPSAPData executeGetAxisDataFunction(int axis, int iStartTuple, int iEndTuple) throws SNWODPException {
		return mdxHandler.executeGetAxisDataFunction(axis, iStartTuple, iEndTuple);
	}

	/**
	 * Check for cancel requests to see if the query has been canceled.  If it has then
	 * OperationCanceledException is thrown.
	 * <p>
	 * This method should be called at strategic places by the data providers where it
	 * makes sense for a query to abort; generally, any long-running communication.
	 * @throws com.norbevia.xqe.bibushandler.OperationCanceledException
	 *          If the query has been canceled.
	 */
	public void checkForCancel() throws OperationCanceledException {
		if (mdxHandler.isCanceled()) {
			throw new OperationCanceledException();
		}
	}

	 /**
     * Releases all data, resource and connections related to this result set.
     */
    @Override
    protected synchronized void releaseImpl() {
    	try {
    		if(SNWODPLog.isOn("DataQuery",LogLevel.TRACE)) {
    			SNWODPLog.getLogger("DataQuery").log(LogLevel.TRACE, "Releasing SNWODPResultSet with Node ID: "+ mdxHandler.getNodeID());
    		}

    		// A second release is logged and ignored so the handler and data are not released
    		// twice; the finally block still calls the base release.
    		if (isReleased == true) {
    			SNWODPLog.getLogger("DataQuery").log(LogLevel.ERROR, "Attempt to Release previously released SNWODPResultSet.");
    			return;
    		}

    		isReleased = true;


    		// The fields are cleared after release so nothing later can reach the freed handler or
    		// data.
    		if(mdxHandler != null){
    			mdxHandler.release();
    			mdxHandler = null;
    		}

    		if(sapData != null){
    			sapData.release();
    			sapData = null;
    		}
		} finally {
			super.releaseImpl();
		}
    }
}
