/*
 * Stores encoded values one after another in a temporary file that is created on the first write,
 * and returns from each write the stream position where that value begins. The first call to
 * either getIterator or getVectorizedIterator flushes and closes the output stream and marks the
 * set immutable, so any later write throws. Each iterator opens its own input stream, optionally
 * seeking to an offset returned by write, and the iterators counter tracks how many are open. When
 * the last open iterator is released and releaseResultSetFlag is true, the enclosing set releases
 * itself and deletes the file. release itself throws while any iterator is still open.
 */
package com.norbevia.xqe.runtree.relational.util;

import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.data.values.IEncodable;
import com.norbevia.xqe.data.values.Value;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.resultset.interfaces.IRowsetInfo;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.XTabularIterator;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorContext;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorRowBatchUtil;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorTabularIterator;
import com.norbevia.xqe.util.io.BufferedDataInputStream;
import com.norbevia.xqe.util.io.BufferedDataOutputStream;
import com.norbevia.xqe.util.io.TempFileUtil;

import java.io.EOFException;
import java.io.File;
import java.io.IOException;

/**
 * The FileBasedPersistedResultSet is a storage mechanism for
 * data when you either know in advance that you don't have enough
 * space for it in memory or you have proven otherwise when actually 
 * trying to generate it.
 *
 * Its usage is very simple 
 * <p>
 * 1 - write values
 * <br>2 - get an iterator
 * <br>3 - read values
 * <br> The actual storage mechanism is the FileBasedPersistedResultSet class and it is
 * wrapped by an iterator to provide the XTabularIterator interface.
 *
 */
public class FileBasedPersistedResultSet implements IPersistedResultSet {

    private IDataType dataType;
    private XDataContext context;
    private BufferedDataOutputStream oStream = null;
    private File file;
    private long position = 0;
    private boolean immutable = false;
    /**
     * With the default of true, releasing the last open iterator deletes the file. The
     * three-argument constructor can pass false, which leaves the file in place until the owner
     * calls release.
     */
    private boolean releaseResultSetFlag = true; // an internal variable used to release the result set after the latest opened iterator being released.
    /**
     * Incremented each time an iterator is handed out and decremented in each iterator's release.
     * Both release checks use it: the set's own release refuses to run while it is above zero, and
     * an iterator's release triggers the set's release when it reaches zero.
     */
    private int iterators = 0;
    
    public FileBasedPersistedResultSet(IDataType theDataType, XDataContext theContext) {
        context  = theContext;
        dataType = theDataType;
    }

    public FileBasedPersistedResultSet(IDataType theDataType, XDataContext theContext, boolean releaseResultSet) {
        context  = theContext;
        dataType = theDataType;
        releaseResultSetFlag = releaseResultSet;
    }

    /* (non-Javadoc)
	 * @see com.norbevia.xqe.runtree.relational.util.IPersistedResultSet#write(com.norbevia.xqe.data.values.IEncodable)
	 */
    public long write(IEncodable value) {
        // immutable becomes true on the first getIterator or getVectorizedIterator call, so
        // writing and reading cannot be interleaved.
        if(immutable) throw new RuntimeException("Attempt to write to closed result set");
        try {
            if (oStream == null) {
                // The file is created lazily, so a set that is never written has no file. In that
                // case getFileName returns null and release has nothing to delete.
                file = TempFileUtil.createTempFile(this.getClass().getSimpleName());
                oStream = new BufferedDataOutputStream(file);
            }

            value.encode(context, oStream);
            // The position before encoding is the start offset of this value, and callers can
            // later pass it to getIterator(long). For example, the first write returns 0, and if
            // the stream then reports 40, the second write returns 40.
            long  retval  = position; 
            position = oStream.getPosition();
            return retval;
        }
        catch (Exception e) {
            // Deletes the partial temporary file before the failure is rethrown as an
            // XQERuntimeException.
            release(); //release the resource before the exception carries on
            throw new XQERuntimeException(e);
        }
    }
    
    public XVectorTabularIterator getVectorizedIterator(IRowsetInfo rowsetInfo, XVectorContext vContext) {
    	return getVectorizedIterator(0, rowsetInfo, vContext, true); 
    }
    
    public XVectorTabularIterator getVectorizedIterator(long  address, IRowsetInfo rowsetInfo, XVectorContext vContext, boolean reUseBatchObject) {
       
    	// Only the first iterator request closes the stream. Here the stream may still be null
    	// because nothing was written, so it is checked before being flushed.
    	if (!immutable) {
            try {
                if (oStream != null) {
                    oStream.flush();
                    oStream.close();
                    oStream = null;
                }
            }
            catch (IOException e) {
                throw new XQERuntimeException(e);
            }
            immutable = true;
        }
        XVectorTabularIterator iter = new FileBasedPersistedVectorizedResultSetIterator (context, address, rowsetInfo, vContext, reUseBatchObject, iterators);
        iterators++;
        
        return iter;
    }
    
    /* (non-Javadoc)
	 * @see com.norbevia.xqe.runtree.relational.util.IPersistedResultSet#getIterator()
	 */
    public XTabularIterator getIterator() {
    	
		return getIterator(0);
    }
    
    /**
     * address is meant to be an offset returned by write. SortEngine uses this to start reading
     * each sorted run at that run's first row within the shared file.
     */
    public XTabularIterator getIterator(long  address) {
        if (!immutable) {
            try {
                oStream.flush();
                oStream.close();
                oStream = null;
            }
            catch (IOException e) {
                throw new XQERuntimeException(e);
            }
            immutable = true;
        }
        XTabularIterator iter = new FileBasedPersistedResultSetIterator (context, address, iterators);
        iterators++;
        
        return iter;
    }
    
    /**
     * Sort of a finalizer but not quite. Makes sure that any disk
     * storage is deallocated but does not explicity set any variables to null
     */
    public void release() {
        // Throws rather than deleting a file that open iterators are still reading.
        if (iterators > 0) 
        	throw new XQERuntimeException(new RuntimeException("Not all iterators are released."));
        if (file != null) {
            if (!immutable) {
                if (oStream != null) {
                    try {
                        oStream.close();
                        oStream = null;
                    }
                    catch (IOException e) {
                        throw new XQERuntimeException(e);
                    }
                }
            }
            // Setting file to null afterwards makes a repeated release skip the deletion.
            TempFileUtil.deleteTempFile(file);
            file = null;            
        }
    }
    
    public String getFileName() {
        if (file == null) return null;
        return file.getName();
    }
    
    private class FileBasedPersistedResultSetIterator extends XTabularIterator {

	    private BufferedDataInputStream iStream = null;
	    private Value value = null;
        
	    FileBasedPersistedResultSetIterator (XDataContext theContext, long start, int  iterators) {
	        super(theContext, theContext.getNodeId());
	        // One Value object is decoded into on every nextImpl call, so each returned value is
	        // overwritten by the next call. Callers that keep a value must copy it, as
	        // DuplicateEliminator does with its hash keys and SortEngine does with lastRow.
	        value = (Value)(dataType.createValue(context.getLocalCollator()));
	        try {
	        		iStream = new BufferedDataInputStream(file, iterators);
	            if(start > 0)
	            	iStream.seek(start);
	        }
	        catch (IOException e) {
	            throw new XQERuntimeException(e);
	        }
	    }
	    
	    public Object nextImpl() {
	        try {
	            value.decode(context, iStream);
	        }
	        catch (IOException e) {
	            // End of file means the stored data is exhausted, so this returns null, which
	            // callers of next treat as end of input.
	            if (e instanceof EOFException) return null;
	            throw new XQERuntimeException(e);
	        }
	        return value;
	    }
	    
	    public void release() {
	        try {
	            if (iStream != null) iStream.close();
	        }
	        catch (IOException e) {
	            // ignore
	        } finally{
	        	iStream = null;
	        }
	        
	        value = null;//the iterator object is to be gc'ed
	               
	        super.release();

	        iterators --;
	        
	        // Releasing the last open iterator also releases the enclosing set, which deletes its
	        // temporary file.
	        if (iterators == 0 && releaseResultSetFlag){
	        	FileBasedPersistedResultSet.this.release();
	        }
	    }
	}
    
    private class FileBasedPersistedVectorizedResultSetIterator extends XVectorTabularIterator {

	    private BufferedDataInputStream iStream = null;
	    private boolean reuseBatch;
        
	    FileBasedPersistedVectorizedResultSetIterator (XDataContext theContext, long start, IRowsetInfo rowSetInfo, XVectorContext vContext, boolean reUseBatchObject, int iterators) {
	        super(theContext, theContext.getNodeId(), rowSetInfo);
	        batch = XVectorRowBatchUtil.createRowBatch(vContext, rowSetInfo, theContext.getLocalCollator());
	        reuseBatch = reUseBatchObject;
	        
	        // When nothing was written, file is null and no stream is opened. The first call to
	        // nextBatch then sets eod right away.
	        if (file != null) {
	        	try {
	        		iStream = new BufferedDataInputStream(file, iterators);
	        		if(start > 0)
	        			iStream.seek(start);
	        		
	        	}
	        	catch (IOException e) {
	        		throw new XQERuntimeException(e);
	        	}
	        }
	    }

	    public Object nextBatch() {
	        try {
	        	// When batches are reused, each call overwrites the previously returned batch.
	        	// Otherwise a fresh batch with the same structure is created, so batches already
	        	// returned stay intact.
	        	if (reuseBatch)
	        		batch.reset();
	        	else
	        		//Assumption is that input configuration, for the next batch data, 
	        		//will be same as that of the upstream input.
	        		batch = XVectorRowBatchUtil.copyRowBatchStructure(batch, batch.maxBatchSize);
	        		
	        	if (iStream != null)
	        		batch.decode(context, iStream);
	        	else
	        		batch.eod = true;
	        }
	        catch (IOException e) {
	        	// Reaching end of file is reported by setting eod on the batch instead of by
	        	// returning null.
	        	if (e instanceof EOFException){
	                batch.eod = true;
	                return batch;
	        	}
	        	throw new XQERuntimeException(e);
	        }
	        return batch;
	    }
	    
	    public void release() {
	        try {
	            if (iStream != null) {
	            	iStream.close();
	            }
	        }
	        catch (IOException e) {
	            // ignore
	        } finally{
	        	iStream = null;
	        }
	        
	        batch = null;//the vectorized iterator object is to be gc'ed
	               
	        super.release();

	        iterators --;
	        
	        if (iterators == 0 && releaseResultSetFlag){
	        	FileBasedPersistedResultSet.this.release();
	        }
	    }
	}
}
