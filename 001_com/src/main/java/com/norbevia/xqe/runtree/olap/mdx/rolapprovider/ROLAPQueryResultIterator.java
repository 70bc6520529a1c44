package com.norbevia.xqe.runtree.olap.mdx.rolapprovider;

import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.format.FormatId;
import com.norbevia.xqe.format.FormatService;
import com.norbevia.xqe.metrics.IteratorProfilingManager;
import com.norbevia.xqe.query.engine.ExecutionEnvironment;
import com.norbevia.xqe.query.engine.QueryEngine;
import com.norbevia.xqe.query.engine.QueryEngineLoggingUtils;
import com.norbevia.xqe.rsapi.RSAPIColumn;
import com.norbevia.xqe.rsapi.RSAPIDataset;
import com.norbevia.xqe.rsapi.RSAPIEdgeIterator;
import com.norbevia.xqe.rsapi.RSAPIEdgeRowset;
import com.norbevia.xqe.rsapi.RSAPIPartialDataset;
import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.xqejapi.IRSAPIHasColumns;
import com.norbevia.xqe.zipi.ZipiBridge;
import com.norbevia.xqe.zipi.ZipiContext;
import com.ibm.norbevia.pogo.zipi.ZipiTimer;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * ROLAPQueryResultIterator enables to iterate an RSAPIRowset
 *
 */
public class ROLAPQueryResultIterator implements IROLAPQueryResultIterator 
{
    private final ExecutionEnvironment execEnv;
    private final RSAPIDataset          rsapiDataset;
    
    private RSAPIEdgeIterator           it = null;
    private RSAPIPartialDataset         partialDataset = null;

    FormatId []formatIds = null;

    protected final AtomicBoolean released = new AtomicBoolean(false);

    
    /**
     * Constructor initializes the iterator to be ready to return the result
     * rows or at least ready to throw the appropriate exceptions when failure
     * occurs.

     * @param rsapiDataset RSAPIDataset to enumerate
     * @param execEnv ExecutionEnvironment for this retrieval
     */
    public ROLAPQueryResultIterator(RSAPIDataset rsapiDataset, ExecutionEnvironment execEnv)
    {
        this.rsapiDataset = rsapiDataset;
        this.execEnv      = execEnv;
        ZipiTimer timer = ZipiBridge.startTimer(
            "DCGettingQueryResult", ZipiContext.getQRDName());
        try 
        {
            initializeIterator(rsapiDataset, execEnv);
        }
        finally
        {
            if (timer != null)
            {
                timer.stop();
            }
        }
    }

    /**
     * The setup fetches the first partial block so that validation and execution errors surface
     * here rather than on the first next call.
     */
    private void initializeIterator(RSAPIDataset rsapiDataset, ExecutionEnvironment execEnv)
    {
        ROLAPLog.logOpStart(LogLevel.INFO, "ROLAPQuery.Performance", 
            "Started getting query result iterator (fetch first rows from DB)."); //$NON-NLS-1$
        
        // set up tracing
        XQETrace trace = execEnv.getTrace();
        // check if no trace is set
        if (trace == null)
        {
            // create a new trace and add the levels we want to view
            trace = new XQETrace();
            QueryEngineLoggingUtils.addExecutionTraceLevels(trace, execEnv.getRequestEnvironment());
            // now trace contains levels required for monitoring
            execEnv.setTrace(trace);
        }
        
        // The profiler is registered before the fetch, and close logs and unregisters it only when
        // a partial dataset was obtained.
        IteratorProfilingManager.getInstance().registerProfiler(trace);
        
        RSAPIEdgeRowset columnEdge = null;
        try 
        {
            // just get the first rows to get at least the validation and related exceptions
            partialDataset = 
                QueryEngine.getInstance().getPartialDataset(
                    rsapiDataset, new int[] { 0 }, new int[] { 0 }, true, false, execEnv); 

            // The columns come from the first rowset of edge 0 of the master dataset, and
            // formatIds is sized to match.
            columnEdge = partialDataset.getMasterDataset().getEdge(0).getRowsets()[0];
            
            // get an iterator
            it = partialDataset.edgeIterator(0);
            RSAPIColumn[] tabColumns = columnEdge.getColumns();
            FormatService formatService = FormatService.getInstance();
            formatIds = new FormatId[tabColumns.length];
            for (int i = 0; i < tabColumns.length; i++)
            {
                // we need to get the format of this column                
                String format = tabColumns[i].getFormat();
                // An explicit format string takes precedence. Numeric columns without one get the
                // default number format, and all others get an invalid id.
                if (format != null && format.length() > 0)
                {
                    formatIds[i] = formatService.registerV5Format(format, null);
                }
                else if (tabColumns[i].getDatatype().isNumeric())
                {
                    formatIds[i] = FormatId.DEFAULT_NUMBER_FORMAT_FID;
                }
                else
                {
                    formatIds[i] = FormatId.INVALID_FORMAT_FID;
                }
            }
        }
        catch (RuntimeException ex)
        {
            // Cleanup runs before rethrowing, and close tolerates null fields left by a partial
            // setup.
            close();
            throw ex;
        }
        catch (Throwable ex)
        {
            close();
            
            throw XQERuntimeException.wrap(XQEMessageKeys.GEN_UnexpectedException, ex);
        }
        finally
        {
            ROLAPLog.logOpEnd(LogLevel.INFO, "ROLAPQuery.Performance",
                "Finished getting query result iterator (fetch first rows from DB)."); //$NON-NLS-1$   
        }
        
    }
    
    /**
     * Returns true if the iteration has more elements.
     * 
     * @return true if the iteration has more elements.
     */
    @Override
    public boolean hasNext() 
    {
        return it.hasNext();
    }

    /**
     * Returns the next row in the iteration.
     * 
     * @return the next element in the iteration.
     */
    @Override
    public IRSAPIHasColumns next()
    {
        return it.next();
    }

    /**
     * Returns the formats of the columns.
     * 
     * @return the format information.
     */
    @Override
    public FormatId[] getColumnFormat() 
    {
        return formatIds;
    }

    /**
     * Closes the iterator. Must be called to free up resources if there are no more rows 
     * left to iterate or before hasNext() returned false.
     */
    @Override
    public void close()
    {
        // The atomic flag makes close idempotent, so only the first caller releases.
        if (!released.compareAndSet(false, true)) 
        {
            return;
        }
        // Nested finally blocks release the iterator, then the partial dataset, then the result
        // set, so a failure in an earlier step does not skip the later ones.
        try 
        {
            if (it != null) 
            {
                it.release();
                // Fields are cleared after release so the getters do not hand out released
                // objects.
                it = null;
            }
        } 
        finally 
        {
            try 
            {
                if (partialDataset != null) 
                {
                    IteratorProfilingManager profilingMgr = IteratorProfilingManager.getInstance();
                    profilingMgr.logProfiling(
                        partialDataset.getMasterDataset(), 
                        execEnv);
                    profilingMgr.unregisterProfiler();
                    partialDataset.release();
                    partialDataset = null;
                }
            } 
            finally 
            {
                rsapiDataset.releaseResultset(execEnv);
            }
        }
    }

    /**
     * Returns execution environment associated with this result iterator
     * @return XQE ExecutionEnvironment
     */
    public ExecutionEnvironment getExecEnv()
    {
        return execEnv;
    }
    
    public RSAPIPartialDataset getPartialDataset()
    {
    	return partialDataset;
    }

    @Override
    public RSAPIDataset getRSAPIDataset()
    {
        return rsapiDataset;
    }
}
