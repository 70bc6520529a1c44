package com.norbevia.xqe.rsapi;

import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.query.engine.ExecutionEnvironment;
import com.norbevia.xqe.query.engine.IExecutionEnvironment;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.ROLAPContext;
import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.trace.XQELog;
import com.norbevia.xqe.trace.XQELogger;
import com.norbevia.xqe.util.Governors;
import com.norbevia.xqe.util.IReleasable;
import com.norbevia.xqe.util.context.ExecutionEnvironmentContext;
import com.norbevia.xqe.util.pool.XQEIntegerPool;
import com.norbevia.xqe.util.xml.XMLWriter;
import com.norbevia.xqe.xqejapi.IRSAPIPartialDataset;

import java.rmi.server.UID;
import java.util.ArrayList;

/**
 * Partial view over an RSAPIDataset: one edge iterator per edge plus an optional cell iterator. It
 * registers itself with the dataset on construction and deregisters in release().
 */
public class RSAPIPartialDataset implements IRSAPIPartialDataset, IReleasable
{
	public static final int ALL_ROWS = 0;

	public static final int FIRST_DETAIL_ROW_NUMBER = 1;

	public static final int LAST_DETAIL_ROW_NUMBER = -1;

    private final String mUniqueId;

    private RSAPIDataset mDataset;

    private RSAPIEdgeIterator[] mEdgeIterators;

    private RSAPICellIterator mCellIterator;

    private static final XQELogger RELEASE_LOGGER = XQELog.getLogger(ServiceEnumeration.XQE,
                                                                     "XQE",
                                                                     "Resources.Dataset",
                                                                     LogLevel.INFO);

    private static final XQELogger ERROR_LOGGER = XQELog.getLogger(ServiceEnumeration.XQE,
			                                                       "XQE",
			                                                       "Exception",
			                                                       LogLevel.ERROR);

    private static final String ORDINAL_STRING = "ordinal";

    /**
     * Leaves every field null. release() checks each field for null, so calling it on an instance
     * built this way does nothing beyond logging.
     */
    protected RSAPIPartialDataset()
    {
        mUniqueId = null;
        mDataset = null;
        mEdgeIterators = null;
        mCellIterator = null;
    }

    /**
     * Use this method to get a partial dataset from multidimensional resultsets.
     * 
     * @param dataset 
     *            the dataset to use
     * @param resultSet 
     *            the multidimensional data resultset
     * @param startRowNumber 
     *            an array of start row numbers indexed by edge ordinal. For the row set iteration to start at the
     *            first available row, use <code>FIRST_DETAIL_ROW_NUMBER</code>. For the row set iteration to start at
     *            the last available row use <code>LAST_DETAIL_ROW_NUMBER</code>.
     * @param numRows 
     *            an array of the maximum number of rows to get from each edge, indexed by edge ordinal. Use
     *            <code>ALL_ROWS</code> to request all rows.
     * @param includeContext 
     *            passed to each edge iterator
     * @param includeContextValues 
     *            not used
     */
    public RSAPIPartialDataset(RSAPIDataset dataset,
    		                   RSAPIResultSet resultSet,
                               int[] startRowNumber,
                               int[] numRows,
                               boolean includeContext,
                               boolean includeContextValues)
    {
        try
        {
            mUniqueId = new UID().toString();

            mDataset = dataset;

            // Registration happens before any iterator is built. If a later step throws, release()
            // still runs and deregisters this instance, so the dataset keeps no entry for an
            // instance that failed to build.
            mDataset.registerPartialDataset(this);

            // iterators
            mEdgeIterators = new RSAPIEdgeIterator[mDataset.getNumEdges()];
            RSAPIEdge[] edges = mDataset.getEdges();

            // startRowNumber and numRows are indexed by edge ordinal and must have at least
            // getNumEdges() entries. A shorter array throws ArrayIndexOutOfBoundsException, which
            // the catch below turns into a release and a rethrow.
            for (int i = 0; i < mDataset.getNumEdges(); i++)
            {
                mEdgeIterators[i] = RSAPIEdgeIteratorFactory.getEdgeIterator(edges[i],
                                                                             resultSet,
                                                                             startRowNumber[i],
                                                                             numRows[i],
                                                                             includeContext,
                                                                             dataset.getIsOptimizedForAllRows());
            }

            // A dataset with no cell rowset gets no cell iterator. cellIterator() then returns
            // null, and toXMLString writes no cellIterator element.
            if (mDataset.getCellRowset() != null)
            {
                mCellIterator = new RSAPICellIterator(dataset,
                		                              resultSet,
                                                      startRowNumber,
                                                      numRows,
                                                      null,
                                                      mEdgeIterators);
            }
        }
        catch (RuntimeException e)
        {
            this.release();
            throw e;
        }
        catch (Throwable e)
        {
            this.release();
            throw XQERuntimeException.wrap(XQEMessageKeys.GEN_UnexpectedException, e);
        }
    }

    @Override
    public String getUniqueID()
    {
        return mUniqueId;
    }

    @Override
    public RSAPIEdgeIterator edgeIterator(int edgeOrdinal)
    {
        // Ordinals at or past the edge count give null instead of an exception. Negative ordinals
        // are not checked here and index the array directly. After release() the dataset is null
        // and this method throws.
        if (edgeOrdinal >= mDataset.getNumEdges())
        {
            return null;
        }
        else
        {
            return mEdgeIterators[edgeOrdinal];
        }
    }

    @Override
    public RSAPIEdgeIterator edgeIterator(String name)
    {
        for (RSAPIEdge edge : mDataset.getEdges())
        {
            // Names are matched exactly, case included, through compareTo. A null name throws
            // NullPointerException at the first edge. If two edges share a name, the first in
            // getEdges() order wins.
            if (edge.getName().compareTo(name) == 0)
            {
                return edgeIterator(edge.getOrdinal());
            }
        }

        return null;
    }

    @Override
    public RSAPICellIterator cellIterator()
    {
        return mCellIterator;
    }

    public RSAPIDataset getMasterDataset()
    {
        return mDataset;
    }

    /** 
     * Writes the contents of this partial dataset as XML.
     * @param writer the XMLWriter that the partial dataset will be written to
     */
    public void toXMLString(XMLWriter writer)
    {
        toXMLString(writer, null, null, null, false, false);
    }

    /** 
     * Writes the contents of this partial dataset as XML.
     * @param writer			the XMLWriter that the partial dataset will be written to
	 * @param name              the name associated with the IRSAPIPartialDataset
     * @param numRowsRead       receives the number of detail rows read from each edge
     * @param numRowsToRead     the number of detail rows to read from each edge
     * @param reset             if true then each edge iterator is reset and written again
     * @param generateValueInfo if true then the first pass over each edge writes value information for its rows
     */
    public void toXMLString(XMLWriter writer,
                            String name,
                            ArrayList<Integer> numRowsRead,
                            int[] numRowsToRead,
                            boolean reset,
                            boolean generateValueInfo)
    {
        // queryEnter here is paired with queryExit in the finally block. The cube name is set only
        // when setCurrentCubeName reports that it did so, and it is removed only in that case.
        ROLAPContext.queryEnter((ExecutionEnvironment)ExecutionEnvironmentContext.getExecutionEnvironment());

        boolean needToRemoveCubeName = ROLAPContext.setCurrentCubeName(mDataset.getPlanningEnvironment());

        try
        {
            if (numRowsRead == null && numRowsToRead != null)
            {
                numRowsRead = new ArrayList<Integer>();
            }
            writer.beginElement("partialDataset", -1);
            if (name != null)
            {
                writer.attribute("name", name);
            }
            for (int i = 0; i < mDataset.getNumEdges(); i++)
            {
                RSAPIEdgeIterator it = edgeIterator(i);
                writer.beginElement("edgeIterator", -1);
                writer.attribute(ORDINAL_STRING, i);

                int numRows = 0;
                // A null numRowsToRead, or a zero entry for this edge, means read all rows. This
                // matches ALL_ROWS = 0. Only detail rows count toward the limit, so summary rows
                // read before the limit is reached are still written.
                if (numRowsToRead == null || numRowsToRead[i] == 0)
                {
                    // generateValueInfo applies only to this first unlimited pass. The limited
                    // pass and both reset passes always write rows without value information.
                    while (it.hasNext())
                    {
                        RSAPIRow row = it.next();
                        row.toXMLString(writer, generateValueInfo);
                        if (row.isDetailRow())
                        {
                            numRows++;
                        }
                    }
                }
                else
                {
                    while (numRows < numRowsToRead[i] && it.hasNext())
                    {
                        RSAPIRow row = it.next();
                        row.toXMLString(writer);
                        if (row.isDetailRow())
                        {
                            numRows++;
                        }
                    }
                }

                writer.endElement();

                if (reset)
                {
                    writer.beginElement("edgeIteratorReset", -1);
                    writer.attribute(ORDINAL_STRING, i);
                    // The reset pass rewinds the iterator and writes the edge again. numRows is
                    // restarted, so numRowsRead records the count from the second pass, not the
                    // first.
                    it.reset();
                    numRows = 0;
                    if (numRowsToRead == null || numRowsToRead[i] == 0)
                    {
                        while (it.hasNext())
                        {
                            RSAPIRow row = it.next();
                            row.toXMLString(writer);
                            if (row.isDetailRow())
                            {
                                numRows++;
                            }
                        }
                    }
                    else
                    {
                        while (numRows < numRowsToRead[i] && it.hasNext())
                        {
                            RSAPIRow row = it.next();
                            row.toXMLString(writer);
                            if (row.isDetailRow())
                            {
                                numRows++;
                            }
                        }
                    }
                    writer.endElement();
                }

                if (numRowsRead != null)
                {
                    // numRowsRead grows by one entry per edge when it is shorter. Because edges
                    // are visited in ordinal order, add(i, ...) always appends at the end.
                    // Existing entries are overwritten.
                    if (i >= numRowsRead.size())
                    {
                        numRowsRead.add(i, XQEIntegerPool.getInteger(numRows));
                    }
                    else
                    {
                        numRowsRead.set(i, XQEIntegerPool.getInteger(numRows));
                    }
                }
            }

            RSAPICellIterator it = cellIterator();
            if (it != null)
            {
                writer.beginElement("cellIterator", -1);
                // Cell output is capped only when row limits were given. The cap is the product of
                // the detail-row counts, for example 3 rows on edge 0 times 4 rows on edge 1 gives
                // 12. Writing stops after the cell whose row number equals 12. When the caller
                // passes no numRowsRead list, a local list collects the counts.
                if (numRowsToRead != null)
                {
                    int maxCellRowNumber = 1;
                    for (int i = 0; i < mDataset.getNumEdges(); i++)
                    {
                        maxCellRowNumber *= numRowsRead.get(i);
                    }

                    // If no cell has a row number exactly equal to the product, for example when
                    // an edge read 0 rows and the product is 0, every remaining cell is written.
                    while (it.hasNext())
                    {
                        RSAPICell cell = it.next();
                        cell.toXMLString(writer);
                        if (cell.getRowNumber() == maxCellRowNumber)
                        {
                            break;
                        }
                    }
                }
                else
                {
                    while (it.hasNext())
                    {
                        RSAPICell cell = it.next();
                        cell.toXMLString(writer);
                    }
                }
                writer.endElement();
            }

            writer.endElement();
        }
        finally
        {
            // This runs even if writing fails, so the ROLAP query context and the cube name never
            // stay set after the method returns.
            ROLAPContext.queryExit((ExecutionEnvironment)ExecutionEnvironmentContext.getExecutionEnvironment());
            ROLAPContext.removeCurrentCubeName(needToRemoveCubeName);
        }
    }

    /** Release objects aka children */
    @Override
    public void release()
    {
        if (RELEASE_LOGGER.isOn(LogLevel.INFO))
        {
            StringBuilder buffer = new StringBuilder();
            buffer.append("Releasing RSAPIPartialDataset with id=").append(getUniqueID());
            RELEASE_LOGGER.log(LogLevel.INFO, buffer.toString());
        }

        // Each step catches and logs its own failure and then nulls its field. One failing close
        // does not skip the rest, and a second release() call does nothing beyond logging.
        if (mEdgeIterators != null)
        {
            for (int i = 0; i < mEdgeIterators.length; i++)
            {
                if (mEdgeIterators[i] != null)
                {
                    try
                    {
                        mEdgeIterators[i].close();
                    }
                    catch (Exception ex)
                    {
                        ERROR_LOGGER.log(LogLevel.ERROR, ex);
                    }
                    finally
                    {
                        mEdgeIterators[i] = null;
                    }
                }
            }
            mEdgeIterators = null;
        }

        if (mCellIterator != null)
        {
            try
            {
                mCellIterator.release();
            }
            catch (Exception ex)
            {
                ERROR_LOGGER.log(LogLevel.ERROR, ex);
            }
            finally
            {
                mCellIterator = null;
            }
        }

        // Deregistration runs last, after the iterators are closed, so the dataset stops tracking
        // this instance only once its iterators are gone.
        if (mDataset != null)
        {
            try
            {
                mDataset.deregisterPartialDataset(this);
            }
            catch (Exception ex)
            {
                ERROR_LOGGER.log(LogLevel.ERROR, ex);
            }
            finally
            {
                mDataset = null;
            }
        }
    }

    /** Pause the partial data set */
    public boolean pause()
    {
    	// pause() must be called before release(), because mDataset is read without a null check.
    	Governors gvr = mDataset.getGovernors();

        if (gvr == null)
        {
            return false;
        }

        IExecutionEnvironment execEnv = ExecutionEnvironmentContext.getExecutionEnvironment();
        switch (gvr.getCursorMode())
        {
	        // The dataset reference is saved first because release() nulls mDataset. The saved
	        // reference is still needed to release the result set afterwards.
	        case CURSOR_MODE_QUERY_PER_PAGE:
	        	// ready to release the result set
	        	execEnv.setGovernors(gvr);
	
	        	// release row and cell iterators
	        	RSAPIDataset dataset = mDataset;
	        	this.release();
	
	        	// release XQE result set
	        	dataset.releaseResultset(execEnv);
	
	        	// paused case 1: result set is released.
	        	return true;
	    
	        // This reads the data in the background under a data context that is pushed just for
	        // this call and always popped. The method then returns false, because this case is not
	        // treated as paused. Any other cursor mode also returns false.
	        case CURSOR_MODE_READ_IN_BACKGROUND:
	        	// paused case 2: data is read in the background
	            XDataContext dataContext = execEnv.pushDataContext();
	            try
	            {
	            	mDataset.loadInBackground();
	            }
	            finally
	            {
	                execEnv.popDataContext(dataContext);
	            }
	            break;
        }

        // not paused
        return false;
    }

}
