/*
 * Iterates rows straight from the JDBC tabular result behind a dataset. The constructor is timed
 * and sets up tracing, creating a trace when the environment has none. It dumps the runtree and
 * registers a profiler. Inside a pushed data context it obtains the hybrid result set and its base
 * JDBC result, rejects a caching one, derives a FormatId per column and opens a direct tabular
 * iterator. hasNext and next share a one-row lookahead. close runs once, releasing the iterator
 * and result set, logging profiling and releasing the dataset's result set; a failed setup calls
 * close before rethrowing.
 */
package com.norbevia.xqe.runtree.olap.mdx.rolapprovider;

import com.norbevia.xqe.data.providers.relational.jdbc.JDBCTabularResult;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.format.FormatId;
import com.norbevia.xqe.format.FormatService;
import com.norbevia.xqe.metrics.IteratorProfilingManager;
import com.norbevia.xqe.query.engine.ExecutionEnvironment;
import com.norbevia.xqe.query.engine.QueryEngineLoggingUtils;
import com.norbevia.xqe.resultset.interfaces.ITabularIterator;
import com.norbevia.xqe.resultsets.tabular.TabularHybridResultSet;
import com.norbevia.xqe.rsapi.RSAPIColumn;
import com.norbevia.xqe.rsapi.RSAPIDataset;
import com.norbevia.xqe.rsapi.RSAPIEdge;
import com.norbevia.xqe.rsapi.RSAPIRowset;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.xqejapi.IRSAPIHasColumns;
import com.norbevia.xqe.zipi.ZipiBridge;
import com.ibm.norbevia.pogo.zipi.ZipiTimer;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * ROLAPQueryResultDirectIterator enables to obtain a direct JDBC iterator on top of a result set
 *
 */
public class ROLAPQueryResultDirectIterator implements IROLAPQueryResultIterator 
{
    private final ExecutionEnvironment execEnv;
    private final RSAPIDataset          rsapiDataset;

    /**
     * One FormatId per column of rowset 0 on edge 0, in column order.
     */
    FormatId []formatIds = null;

    /**
     * Lets close release resources once; later or concurrent calls return at once.
     */
    protected final AtomicBoolean released = new AtomicBoolean(false);
    private JDBCTabularResult jr = null;
    private ITabularIterator jrt = null;
    private TabularHybridResultSet jrh = null;
    /**
     * Row read ahead by hasNext and not yet handed out by next.
     */
    private IRSAPIHasColumns nextRow = null;
    
    /**
     * Constructor initializes the iterator to be ready to return the result
     * rows or at least ready to throw the appropriate exceptions when failure
     * occurs.

     * @param rsapiDataset RSAPIDataset to enumerate
     * @param execEnv ExecutionEnvironment for this retrieval
     */
    public ROLAPQueryResultDirectIterator (RSAPIDataset rsapiDataset, ExecutionEnvironment execEnv)
    {
        this.rsapiDataset = rsapiDataset;
        this.execEnv      = execEnv;
        // The timer may be null, so it is stopped only when one was started.
        ZipiTimer timer = ZipiBridge.startTimer("DCGettingQueryResult");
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

    private void initializeIterator(RSAPIDataset rsapiDataset, ExecutionEnvironment execEnv)
    {
        ROLAPLog.logOpStart(LogLevel.INFO, "ROLAPQuery.Performance",
            "Started getting direct query result iterator (fetch first rows from DB)."); //$NON-NLS-1$
        
        // set up tracing
        XQETrace trace = execEnv.getTrace();
        
        // A trace is created only when the environment lacks one, and stored so later steps and
        // the profiler share it.
        if (trace == null)
        {
            trace = new XQETrace();
            QueryEngineLoggingUtils.addExecutionTraceLevels(trace, execEnv.getRequestEnvironment());
            execEnv.setTrace(trace);
        }
        
        // dump out runtree
        QueryEngineLoggingUtils.dumpRuntreeLog(execEnv, this.rsapiDataset);
        
        // get a profiler for this
        IteratorProfilingManager.getInstance().registerProfiler(trace);
        
        // Data context for the JDBC fetch; the finally block pops it on success and on failure.
        XDataContext subCtx = execEnv.pushDataContext();
        try
        {    
            RSAPIEdge columnEdge = rsapiDataset.getEdge(0);
            RSAPIRowset rowset = columnEdge.getRowset(0);

            // get a direct jdbc access
            jrh = (TabularHybridResultSet) rsapiDataset.getJDBCTabularResultSet(subCtx);
            jr = (JDBCTabularResult) jrh.getBaseTabularResultSet();
            // Direct iteration needs uncached raw rows, so a caching result is rejected; the
            // exception passes through the catch below, which closes first.
            if (jr.isCaching()) 
                throw new RuntimeException("The JDBC result set is caching, no access to the raw objects allowed");
            
            RSAPIColumn[] tabColumns = rowset.getColumns();
            FormatService formatService = FormatService.getInstance();
            formatIds = new FormatId[tabColumns.length];
            
            for (int i = 0; i < tabColumns.length; i++)
            {
                // we need to get the format of this column                
                String format = tabColumns[i].getFormat();
                // An explicit format string is registered; otherwise numeric columns get the
                // default number format and the rest are marked invalid, so a numeric column with
                // an empty format gets the default number format.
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
            
            jrt = jr.getDirectTabularIterator();
        }
        catch (RuntimeException ex)
        {
            // Releases whatever was obtained so far before rethrowing, since the caller never
            // receives this object; runtime exceptions pass unchanged and other throwables are
            // wrapped.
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
                "Finished getting direct query result iterator (fetch first rows from DB)."); //$NON-NLS-1$
            execEnv.popDataContext(subCtx);
        }       
    }
    
    @Override
    public boolean hasNext() 
    {
        // A row already read ahead counts as available, so repeated calls consume nothing more.
        if (nextRow != null)
        {
            return true;
        }
        // The underlying iterator signals the end with null, which makes this return false.
        nextRow = (IRSAPIHasColumns) jrt.next();
        return (nextRow != null);
    }

    @Override
    public IRSAPIHasColumns next()
    {
        // Reads straight from the underlying iterator when hasNext was not called first; at the
        // end this returns null rather than throwing.
        if (nextRow == null)
            return (IRSAPIHasColumns) jrt.next();
        IRSAPIHasColumns result = nextRow;
        nextRow = null;
        return result;
    }

    @Override
    public FormatId[] getColumnFormat() 
    {
        return formatIds;
    }

    @Override
    public void close()
    {
        // compareAndSet lets only the first caller proceed, even when calls race.
        if (!released.compareAndSet(false, true))
        {
            return;
        }
        // Null checks cover a close from a setup that failed before these were assigned.
        if (jrt != null)
        {
            jrt.release();
        }
        if (jrh != null)
        {
            jrh.release();
        }
        
        // The finally releases the dataset's result set even if logging or unregistering the
        // profiler throws.
        try 
        {
            IteratorProfilingManager profilingMgr = IteratorProfilingManager.getInstance();
            profilingMgr.logProfiling(this.rsapiDataset, this.execEnv);
            profilingMgr.unregisterProfiler();
        } 
        finally 
        {
            rsapiDataset.releaseResultset(execEnv);
        }
        
    }

    @Override
    public RSAPIDataset getRSAPIDataset()
    {
        return rsapiDataset;
    }

}
