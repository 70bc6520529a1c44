/*
 * Caches the rows of a forward-only tabular result set so several iterators can read them, each
 * from its own position. Rows pulled from the source iterator are copied into an in-memory list
 * until a byte budget would be used up. Every later row is encoded into a temporary file, and the
 * file offset where each one ends is recorded, so memory holds a prefix of the rows and disk holds
 * the rest. Iterators created while the source is open share it and pull from it under the cache's
 * lock when they reach the end of what is cached. Once the source returns no row it is released,
 * and new iterators take a lock-free read path. A background thread can drain the source ahead of
 * readers, and release frees the source, the output stream and the temp file.
 */
package com.norbevia.xqe.resultsets.caching;

import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.data.values.DataValueFactory;
import com.norbevia.xqe.data.values.IRow;
import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.data.values.ResultSetValue;
import com.norbevia.xqe.data.values.TextValue;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.query.engine.IExecutionEnvironment;
import com.norbevia.xqe.resultset.interfaces.IRowsetInfo;
import com.norbevia.xqe.resultset.interfaces.ITabularIterator;
import com.norbevia.xqe.resultset.interfaces.ITabularResultSet;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.XTabularIterator;
import com.norbevia.xqe.runtree.relational.vectorization.ColumnVector;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorContext;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorRowBatch;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorRowBatchUtil;
import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.trace.XQELog;
import com.norbevia.xqe.trace.XQELogger;
import com.norbevia.xqe.util.context.ExecutionEnvironmentContext;
import com.norbevia.xqe.util.io.BufferedDataInputStream;
import com.norbevia.xqe.util.io.BufferedDataOutputStream;
import com.norbevia.xqe.util.io.TempFileUtil;
import com.norbevia.xqe.util.primitive.LongArrayList;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Iterators that can still pull from the source change memoryCache, cachedRowCount, rowOffsets and
 * outputStream only while holding this object's monitor; the completed-cache iterator reads them
 * without a lock, since nothing is added once the source is gone.
 */
public class ForwardOnlyTabularCache
{
    /**
     * Copied rows in source order, always at cache indexes 0 to size()-1 with every spilled row
     * after them, because the first row that does not fit zeroes memoryRemaining and no later row
     * is added here.
     */
    private ArrayList<IRow> memoryCache = new ArrayList<IRow>();
    /**
     * Bytes still allowed for memoryCache, measured by each row's sizeOf; starts at nPages *
     * PAGE_SIZE.
     */
    protected long memoryRemaining;
    protected static final int PAGE_SIZE = 1048576;
    protected ITabularIterator tableIterator;
    protected IRowsetInfo rowsetInfo;
    /**
     * Rows cached so far in memory and on disk together; also the index the next row pulled from
     * the source will get.
     */
    private long cachedRowCount = 0;
    /**
     * Spill file, created when the first row does not fit in memory and deleted by release.
     */
    protected File tempFile;
    protected BufferedDataOutputStream outputStream;
    protected final int requestId;
    protected static final int INITIAL_CAPACITY = 5000; 
    /**
     * Entry k is the output stream size just after disk row k was encoded, so it is both the end
     * of disk row k and the start of disk row k+1; disk row 0 starts at byte 0, and disk row k is
     * cache index memoryCache.size() + k.
     */
    protected LongArrayList rowOffsets = new LongArrayList(INITIAL_CAPACITY);

    protected static XQELogger infoLogger = XQELog.getLogger(ServiceEnumeration.XQE, "XQE", "CacheManager", LogLevel.INFO);
    protected static XQELogger mErrorLogger = XQELog.getLogger(ServiceEnumeration.XQE, "XQE", "Exception", LogLevel.ERROR);
    
    protected static final String STARTING_DATA_RETRIEVAL = "Retrieving data from underlying data source for cached result set [id=%1$d].";
    protected static final String COMPLETED_DATA_RETRIEVAL = "Completed data retrieval from underlying data source for cached result set [id=%1$d, cachedRowCount=%2$d].";
    protected static final String CLOSING_PARENTHESIS = ")";
    
    /**
     * Lets the start-of-retrieval message be logged once, after the first row is pulled.
     */
    protected boolean logDsAccess = true;
    protected int nPages;
    /**
     * Exception thrown by the source; iterators that later reach the end of the cache rethrow it
     * instead of ending normally.
     */
    protected XQERuntimeException cancelReason = null;
    
    DataReadBackgroundThread threadBackGroundLoading = null;
    
    /**
     * Kept so release can free it and isCanceled can ask its data context; null after release.
     */
    ITabularResultSet inputResultSet = null;
    
    public ForwardOnlyTabularCache(XDataContext context, ITabularResultSet resultSet, int id, int maxMemory)
    {        
        nPages = maxMemory;
        // Cast to long before multiplying so large page counts cannot overflow int: 2048 pages
        // give 2,147,483,648 bytes, one more than Integer.MAX_VALUE.
        memoryRemaining = (long) nPages * PAGE_SIZE;
        requestId = id;
        rowsetInfo = resultSet.getTabularRowsetInfo();
        // Taken once here; its becoming null later is what marks the cache as completed.
        tableIterator = resultSet.getTabularIterator();
        inputResultSet = resultSet;
    }

    public synchronized ITabularIterator getTabularIterator(XDataContext context)
    {
        return getTabularIterator(context, null);
    }
    
    public synchronized ITabularIterator getTabularIterator(XDataContext context ,XVectorContext vContext)
    {
        ITabularIterator result;

        // Once the source is exhausted or released, an iterator that reads memory and disk without
        // locking is returned; otherwise the inner iterator may still pull rows from the shared
        // source.
        if (null == tableIterator)
        {
            result = new CompleteTabularCacheIterator(this, context, vContext);
        }
        else
        {
            result = new TabularCacheIterator(context, vContext);
        }

        return result;
    }

    public IRowsetInfo getTabularRowsetInfo()
    {
        return rowsetInfo;
    }

    public synchronized boolean isCompleted()
    {
        return tableIterator == null;
    }
    
    /**
     * The nested finally blocks close the spill stream and null each field even when a release
     * call throws, so the cache reads as completed afterwards.
     */
    protected void releaseInputIteratorAndOutputStream() throws IOException
    {   
    	synchronized (this) {
    		try
    		{
	    		if (tableIterator != null)
	    		{
	    			try
	    			{
	    				tableIterator.release();
	    			}
	    			finally
	    			{
	    				tableIterator = null;
	    			}
	    		}
    		
    			if( inputResultSet != null )
	    		{
	    			try
	    			{
	    				inputResultSet.release();
	    			}
	    			finally
	    			{
	    				inputResultSet = null;
	    			}
	    		}
    		}
    		finally
    		{
    			if (outputStream != null)
	    		{
		    		try
		    		{
		    			outputStream.flush();
		    			outputStream.close();
		    		}
		    		finally
		    		{
		    			outputStream = null;
		    		}
	    		}
    		}
    	}
    }

    /**
     * Releases resources used by the cache.
     */
    public void release()
    {
        try
        {
            try
            {
                releaseInputIteratorAndOutputStream();
            }
            finally
            {
                if (tempFile != null)
                {
                     // Deleted even when closing the stream threw.
                     TempFileUtil.deleteTempFile(tempFile);
                }
            }
        }
        catch (IOException e) 
        {
        	// Logged rather than rethrown, so callers such as nextImpl can still rethrow the
        	// source's own error.
        	mErrorLogger.log(e);        	
        }
        finally
        {
        	// Cleared on every path; iterator constructors read rowsetInfo, so no iterator can be
        	// created after release.
        	rowsetInfo = null;
        	tempFile = null;
        }
    }

    public void setCancelReason(XQERuntimeException theCancelReason)
    {
        cancelReason = theCancelReason;
    }
    
    public XQERuntimeException getCancelReason()
    {
        return cancelReason;
    }
    
    public boolean isCanceled()
    {
        // Only a ResultSetValue source is asked; any other source, or none after release, gives
        // false.
        return (inputResultSet instanceof ResultSetValue)   //Only ResultSetValue will be canceled
          && ((ResultSetValue)inputResultSet).getDataContext().isCanceled();
    }
    
    /**
     * Returns 1 when the source is already exhausted, 2 when a loading thread already exists, and
     * 0 after starting a low-priority thread that drains the source into the cache.
     */
    public int loadInBackground()
    {
        synchronized (this)
        {
            if ((tableIterator == null))
                return 1;  //Complete
            
            //Already retrieving data for background thread
            if (threadBackGroundLoading != null)
                return 2;
            
            IExecutionEnvironment execEnv = ExecutionEnvironmentContext.getExecutionEnvironment();
            XDataContext context =  execEnv.getDataContext();
            // The cast holds because tableIterator was checked non-null under the same lock, so
            // the pulling iterator is returned.
            TabularCacheIterator tabIter = (TabularCacheIterator)getTabularIterator(context, null);
            
            threadBackGroundLoading = new DataReadBackgroundThread(tabIter, context);
            threadBackGroundLoading.setPriority(Thread.MIN_PRIORITY);
            threadBackGroundLoading.start();
            
            return 0;  //Background thread was created
        }        
    }
    
    /**
     * Reading code shared by both iterators: a reusable row that disk rows are decoded into, an
     * optional column batch, and a per-iterator stream on the spill file, so each iterator keeps
     * its own file position.
     */
    private abstract static class TabularCacheReadIterator extends XTabularIterator
    {
        protected ForwardOnlyTabularCache forwardOnlyTabularCache;
        protected IRow row;
        /**
         * Created only when a vector context is given; nextBatch needs it.
         */
        protected XVectorRowBatch batch;
        
        private BufferedDataInputStream inputStream = null;
        private int nColumns;

        protected TabularCacheReadIterator(ForwardOnlyTabularCache iForwardOnlyTabularCache, XDataContext xDataContext, XVectorContext vContext)
        {
            super(xDataContext,xDataContext.getNodeId());
            forwardOnlyTabularCache = iForwardOnlyTabularCache;

            nColumns = forwardOnlyTabularCache.rowsetInfo.getNumColumns();
            row = DataValueFactory.createRowValue(context.getLocalCollator(), forwardOnlyTabularCache.rowsetInfo);
            if(vContext != null)
            {
                batch = XVectorRowBatchUtil.createRowBatch(vContext,forwardOnlyTabularCache.rowsetInfo,context.getLocalCollator());
            }
        }
        
        /**
         * Counts returned rows up to Integer.MAX_VALUE; the call after that sets the counter to -1
         * instead of overflowing.
         */
        protected final void incrementNRow()
        {
             if( nRows < Integer.MAX_VALUE)
                nRows++;
             else
                nRows = -1;
        }

        /**
         * tempFile must already exist, that is, at least one row must have been spilled.
         */
        protected final BufferedDataInputStream getOrCreateInputStream() throws IOException
        {
            if (null == inputStream)
            {
                inputStream = new BufferedDataInputStream(forwardOnlyTabularCache.tempFile);                
            }
            return inputStream;
        }
        
        /**
         * Decodes from the stream's current position into the reusable row; a RuntimeException is
         * logged with file name, currentIndex and nRows, then rethrown wrapped.
         */
        protected final void decodeRow() throws IOException
        {            
            try
            {
                row.decode(context, getOrCreateInputStream());
            }
            catch (RuntimeException re)
            {
                String message = "Decoding failed (file=" + forwardOnlyTabularCache.tempFile.getName() + CLOSING_PARENTHESIS
                                 + " (currentIndex=" + currentIndex + CLOSING_PARENTHESIS
                                 + " (nRows=" + nRows + CLOSING_PARENTHESIS;
                mErrorLogger.log(message, re);
                throw new XQERuntimeException(re);
            }
        }
        
        /**
         * Copies up to maxBatchSize rows from nextImpl into the column vectors. With maxBatchSize
         * 1024 and 300 rows left, one call returns size 300 and the next returns size 0 with eod
         * set.
         */
        @Override
        public Object nextBatch() 
        {   
            batch.reset();
            ColumnVector[] columns = batch.columns;
            IRow rowFromCache;
            int rowCnt = 0;
            for(int counter=0;counter < batch.maxBatchSize;counter++)
            {
                rowFromCache = (IRow)nextImpl();
                if(rowFromCache != null)
                {
                    for(int columnCounter = 0;columnCounter < nColumns;columnCounter++)
                    {
                        columns[columnCounter].assign(counter, rowFromCache.getColumn(columnCounter));
                    }
                    rowCnt++;
                }
                else
                {
                    break;
                }
            }
            batch.size = rowCnt;
            if(rowCnt == 0)
                batch.eod = true;
            else
                batch.complete(rowCnt);
            
            return batch;
        }

        /**
         * Closes only this iterator's file stream, not the cache or its spill file; fields are
         * cleared and the base class released even when closing fails.
         */
        @Override
        public void release()
        {
            try
            {
                if (inputStream != null)
                {
                    inputStream.close();
                    inputStream = null;
                }
            }
            catch (IOException e)
            {
                throw new XQERuntimeException(e);
            }
            finally
            {
                row = null;
                inputStream = null;
                forwardOnlyTabularCache = null;
                super.release();
            }
        }
    }

    private final class DataReadBackgroundThread extends Thread
    {
        TabularCacheIterator tabIter;
        XDataContext context;
        
        DataReadBackgroundThread(TabularCacheIterator theTabIter, XDataContext theContext)
        {
            tabIter = theTabIter;
            context = theContext;
            // Counted on the starting thread before the thread runs; run's finally block
            // decrements it.
            context.incrementRefCount();
        }

        @Override
        public void run()
        {
            // The context's reference count is decremented before exiting this method
            // so that the request's resources can be freed.
            ExecutionEnvironmentContext executionEnvironmentContext = 
                ExecutionEnvironmentContext.enter(context.getEnvironment());
            
            try
            {
                // Each call pulls or reads one row; the loop ends when nextImpl returns null at
                // the end of the source, or when it throws.
                while (tabIter.nextImpl() != null)
                {                    
                }
            }
            finally
            {
                try
                {
                    tabIter.release();
                }
                finally
                {
                    // The environment is left and the context reference returned even when
                    // draining or release threw.
                    executionEnvironmentContext.exit();
                    context.decrementRefCount();
                }
            }
        }        
    }
    /**
     * Dedicated iterator to reduce overhead to a minimum when cache is completely loaded. 
     */
    private final static class CompleteTabularCacheIterator extends TabularCacheReadIterator
    {
        private static final String USING_CACHED_DATA = "Using data from cached result set [id=%1$d, cachedRowCount=%2$d].";
        
        private CompleteTabularCacheIterator(ForwardOnlyTabularCache iForwardOnlyTabularCache, XDataContext xDataContext, XVectorContext vContext)
        {
            super(iForwardOnlyTabularCache, xDataContext, vContext);
            if (infoLogger.isOn()) 
            {
                infoLogger.log(String.format(USING_CACHED_DATA, 
                                             iForwardOnlyTabularCache.requestId, 
                                             iForwardOnlyTabularCache.cachedRowCount));       	
            }
        }

        /**
         * Memory rows come back as copies; disk rows are decoded in sequence, so the stream must
         * sit at the start of disk row currentIndex - memoryCache.size(), as it does when reading
         * forward from row 0 or after positionOnRow.
         */
        public Object nextImpl()
        {
            currentIndex++;
            
            if (currentIndex < forwardOnlyTabularCache.memoryCache.size())
            {
                incrementNRow();
                
                // Return a copy of the row from the cache with the local collator set on text columns.
                IRow row = (IRow)forwardOnlyTabularCache.memoryCache.get((int)currentIndex).copy();
                IValue[] values = row.getColumns();
               
                // The collator is set on the copy, so the row stored in memoryCache is not
                // changed.
                for(int i = 0;i < values.length;i++)
                {
                    if(values[i] instanceof TextValue)
                    {
                      ((TextValue)values[i]).setCollator(context.getLocalCollator());
                    }
                }
               return row;
            }
            
            try
            {   
                // Past the last cached row; with the source exhausted no more rows can appear.
                if (currentIndex >= forwardOnlyTabularCache.cachedRowCount)
                {
                    // All rows were read.
                    return null;
                }
                
                decodeRow();
                incrementNRow();
                
                return row;
            }
            catch (IOException e)
            {
                throw new XQERuntimeException(e);
            }
        }

        /**
         * Clamps the target into the cached rows. From the top, with 10 cached rows, 15 gives row
         * 9 and -3 gives row 0; from the bottom, 3 gives row 7; an empty cache gives -1.
         */
        @Override
        public long positionOnRow(long iDetailRowNumber, boolean top)
        {
            if (forwardOnlyTabularCache.cachedRowCount==0)
            {
                 return -1;
            }
            
            long detailRowNumber;
            if(top)
            {
                if (iDetailRowNumber < 0)
                {
                    iDetailRowNumber = 0;
                }
                detailRowNumber = Math.min(forwardOnlyTabularCache.cachedRowCount - 1, iDetailRowNumber);
            }
            else
            {
                detailRowNumber = Math.max(0, forwardOnlyTabularCache.cachedRowCount - iDetailRowNumber);
            }
            // One before the target, because nextImpl increments first.
            currentIndex = detailRowNumber - 1;
            
            if (detailRowNumber < forwardOnlyTabularCache.memoryCache.size())
            {
                // Rewind so reading forward into the disk part starts at its first row.
                if (forwardOnlyTabularCache.tempFile != null)
                {
                    try
                    {
                        getOrCreateInputStream().seek(0);
                    }
                    catch (IOException e)
                    {
                        throw new XQERuntimeException(e);
                    }
                }
                return detailRowNumber;
            }
            
            
            long byteOffset = 0;
            
            // Example: with 100 rows in memory, target 103 is disk row 3, which starts at
            // rowOffsets.get(2); target 100 is disk row 0 at byte 0.
            if (detailRowNumber - forwardOnlyTabularCache.memoryCache.size() > 0)
            {
                // Get the offset of the next row.
                byteOffset = forwardOnlyTabularCache.rowOffsets.get((int)detailRowNumber - forwardOnlyTabularCache.memoryCache.size() - 1);
            }
            
            try
            {
                BufferedDataInputStream inputStream = getOrCreateInputStream();
                inputStream.seek(byteOffset);
            }
            catch (IOException e)
            {
                throw new XQERuntimeException(e);
            }
            
            return detailRowNumber;
        }
    }

    /**
     * The iterator for reading the rows from the underlying iterator and/or the memory/disk cache.
     * Access to the shared cache state is synchronized on the ForwardOnlyTabularCache object.
     */
    private final class TabularCacheIterator extends TabularCacheReadIterator
    {

        /**
         * Index of the last row decoded from the input stream, used to skip bytes rather than rows when moving forward.
         */
        long lastRowIndexFromStream = -1;

        private TabularCacheIterator(XDataContext xDataContext, XVectorContext vContext)
        {
            super(ForwardOnlyTabularCache.this, xDataContext, vContext);            
        }

        /**
         * Skips the stream forward if this iterator passed over rows since its last decode, then
         * decodes the row at currentIndex and records it as last read.
         */
        private void windupInputStreamAndDecodeRow() throws IOException
        {
            BufferedDataInputStream inputStream = getOrCreateInputStream();
            
            synchronized (ForwardOnlyTabularCache.this)            
            {
                // Example: 100 memory rows, last decoded index 102, currentIndex 105. The stream
                // sits at rowOffsets.get(2) and skips rowOffsets.get(4) - rowOffsets.get(2) bytes
                // to reach disk row 5. With nothing decoded yet it is at byte 0 and skips the
                // whole start offset.
                if (currentIndex - memoryCache.size() > 0 && lastRowIndexFromStream + 1 < currentIndex)
                {
                    // Get the offset of the next row.
                    long size = rowOffsets.get((int)currentIndex - memoryCache.size() - 1);
                    
                    if (lastRowIndexFromStream >= 0)
                    {
                        // We already have a previous position so get the last row position from the list.
                        size -= rowOffsets.get((int)lastRowIndexFromStream - memoryCache.size());
                    }
                    inputStream.skip(size);
                }
                // Rows counted in cachedRowCount may still sit in the output buffer; flushing puts
                // their bytes in the file before decodeRow reads them.
                if(ForwardOnlyTabularCache.this.outputStream != null)
                    ForwardOnlyTabularCache.this.outputStream.flush();
            }
            
            decodeRow();
            lastRowIndexFromStream = currentIndex;
        }

        /**
         * Returns the next index's row from memory, from the spill file, or at the cache's end by
         * pulling and caching one source row; doing this under the lock makes concurrent iterators
         * fill each index once, in source order.
         */
        public Object nextImpl()
        {            
            IRow result = row;
            
            currentIndex++;
            
            try
            {
                synchronized (ForwardOnlyTabularCache.this)
                {
                	if (currentIndex >= cachedRowCount)
                	{
                		if (tableIterator == null)
                		{
                                        // If the source went away because it threw, its exception
                                        // is rethrown rather than reporting a normal end.
                                        if(ForwardOnlyTabularCache.this.getCancelReason() != null )
                                         throw ForwardOnlyTabularCache.this.getCancelReason();
                			return null;
                		}
                		
                		IRow input;
                		try
                		{
                			input = (IRow)tableIterator.next();
                		}
                		catch(XQERuntimeException e)
                		{
                			// The cache is released, and the cause is stored so other iterators
                			// reaching the end rethrow the same error.
                			setCancelReason(e);
                			ForwardOnlyTabularCache.this.release();
                			throw e;
                		}
                		
                		if (input == null)
                		{ 
                	        // No more rows left to read so release the input iterator and output stream.
                			if (infoLogger.isOn()) 
                			{ 
                				infoLogger.log(String.format(COMPLETED_DATA_RETRIEVAL, requestId, cachedRowCount)); 
                			}
                        
                			releaseInputIteratorAndOutputStream();
                			return null;
                		}

                		result = (IRow) input.copy();
                		// Kept in memory only if the budget stays above zero. Example: with 300
                		// bytes left a 200-byte row is kept, leaving 100; a following 150-byte row
                		// is spilled.
                		if (memoryRemaining > 0 && (memoryRemaining - result.sizeOf()) > 0)
                		{
                			// Inserting at cachedRowCount equals appending, since no row has been
                			// spilled while memory is still in use.
                			memoryCache.add((int)cachedRowCount++, result);
                			memoryRemaining -= result.sizeOf();
                		}
                    else
                    {
                        // Zeroing the budget sends every later row to disk, even a smaller one,
                        // keeping memory a prefix of the rows.
                        memoryRemaining = 0; //Normalize memory remaining
                        openOutputStream();
                        result.encode(context, outputStream);
                        // The size after encoding is this disk row's end offset, as rowOffsets
                        // requires.
                        rowOffsets.add(outputStream.size());
                        cachedRowCount++;
                    }
                        
                    incrementNRow();
                    
                    if( logDsAccess )
                    {
                        if (infoLogger.isOn())
                        {
                            infoLogger.log(String.format(STARTING_DATA_RETRIEVAL, requestId));
                        }
                        logDsAccess = false;
                    }
                }
                else
                {
                    // Row already cached by this or another iterator; indexes below
                    // memoryCache.size() are in memory, the rest on disk.
                    if(currentIndex < memoryCache.size())
                    {
                        // We have memory cache.
                        result = (IRow)memoryCache.get((int)currentIndex).copy();
                        IValue[] values = result.getColumns();

                        for(int i = 0;i < values.length;i++)
                        {
                            if(values[i] instanceof TextValue)
                            {
                                ((TextValue)values[i]).setCollator(context.getLocalCollator());
                            }
                        }
                    }
                    else
                    {
                    	// Decoded into the reusable row, which the next disk read overwrites.
                    	windupInputStreamAndDecodeRow();
                        result = row;
                    }
                
                    incrementNRow();
                }
                }
            }
            catch (IOException e)
            {
                throw new XQERuntimeException(e);
            }

            return result;
        }
        
        /**
         * On the first spilled row, creates the temp file and its stream; if that fails the whole
         * cache is released before the error is thrown.
         */
        private void openOutputStream()
        {
            if (outputStream == null)
            {
                try
                {
                    tempFile = TempFileUtil.createTempFile(getClass().getSimpleName(), ".cache" );
                    outputStream = new BufferedDataOutputStream(tempFile, 1, requestId);           
                }
                catch (IOException e)
                {
                    release();
                    throw new XQERuntimeException(e);
                }
            }            
        }

        /**
         * The source is read before positioning: from the top until the target is cached or the
         * source ends, from the bottom to the end, so the count used for clamping is final.
         */
        @Override
        public long positionOnRow(long iDetailRowNumber, boolean top)
        {
        	long detailRowNumber = -1;
            if (top)
            {
                if(iDetailRowNumber < 0)
                {
                    iDetailRowNumber = 0;
                }               
                // Pull rows through the iterator until the requested row is cached or the input is exhausted.
                detailRowNumber = iDetailRowNumber;
                synchronized (ForwardOnlyTabularCache.this)
                {
                    // nextImpl also moves currentIndex, which is set again below; calls made while
                    // this iterator is behind the cache's end read cached rows without pulling, so
                    // the loop runs until cachedRowCount catches up.
                    while (cachedRowCount < detailRowNumber + 1 && tableIterator != null)
                    {
                        nextImpl();
                    }
                    
                    detailRowNumber = Math.min(cachedRowCount - 1, iDetailRowNumber);
                }
            }
            else
            {
                synchronized (ForwardOnlyTabularCache.this)
                {
                    while (tableIterator != null)
                    {
                        nextImpl();
                    }
                    
                    detailRowNumber = Math.max(0, cachedRowCount - iDetailRowNumber);
                }
            }
              
            if (cachedRowCount == 0)
            {
                return -1;
            }
              
            currentIndex = detailRowNumber - 1;
            
            // Resetting lastRowIndexFromStream together with the rewind makes the next windup
            // measure its skip from byte 0.
            if (detailRowNumber < forwardOnlyTabularCache.memoryCache.size())
            {
                // The row is in memory; the stream is rewound so reading forward
                // into the disk part starts at its first row.
                lastRowIndexFromStream = -1;
                if (forwardOnlyTabularCache.tempFile != null)
                {
                    try
                    {
                        getOrCreateInputStream().seek(0);
                    }
                    catch (IOException e)
                    {
                        throw new XQERuntimeException(e);
                    }
                }
                return detailRowNumber;
            }            
            
            long byteOffset = 0;
            
            if (detailRowNumber - forwardOnlyTabularCache.memoryCache.size() > 0)
            {
                // Get the offset of the next row.
                byteOffset = forwardOnlyTabularCache.rowOffsets.get((int)detailRowNumber - forwardOnlyTabularCache.memoryCache.size() - 1);
            }
            
            try
            {
                BufferedDataInputStream inputStream = getOrCreateInputStream();
                inputStream.seek(byteOffset);
                // Marking the row before the target as last read means the next windup skips
                // nothing, since the stream already sits at the target's start.
                lastRowIndexFromStream = currentIndex;
            }
            catch (IOException e)
            {
                throw new XQERuntimeException(e);
            }
            
            return detailRowNumber;
        }
    }
}
