/*
 * Caches the tuples of one query axis as flat IMember arrays split into fixed-size blocks, filled
 * by setTuple and read back by getTuple. A read-write lock guards the blocks and counters: writers
 * store under the write lock, while readers copy members out under the read lock. The edgeComplete
 * flag decides what a read past the stored tuples does. Once the edge is complete it returns null
 * as the end of the axis; before that it throws IncompleteCacheException. Each read counts as a
 * hit or a miss in RSCacheMetrics.
 */
package com.norbevia.xqe.data.providers.rscache;

import com.norbevia.xqe.data.values.ValueSizeInfo;
import com.norbevia.xqe.metadata.IDimension;
import com.norbevia.xqe.metadata.IMember;
import com.norbevia.xqe.resultset.interfaces.ITuple;
import com.norbevia.xqe.resultsets.md.Tuple;
import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.trace.XQELogger;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/******************************************************************************
 * Stores data for a query in an axis (ie. edge), as blocks of tuple members.
 *
 ******************************************************************************/
public final class EdgeData
{
	//-------------------------------------------------------------------------
    // Constants
	//-------------------------------------------------------------------------
	
	public static final int DEFAULT_TUPLES_PER_BLOCK = 128;

	//-------------------------------------------------------------------------
    // Data members
	//-------------------------------------------------------------------------

    private final int						edgeNumber;
    /**
     * One entry per dimension; its length is the cardinality every stored tuple must have.
     */
    private final IDimension[]            	dimensions;
    private final int                     	tuplesPerBlock;
    /**
     * Members per block, e.g. 3 dimensions with 128 tuples per block give arrays of 384 members
     * laid out tuple after tuple.
     */
    private final int                     	membersPerBlock;
    private final List<IMember[]>         	blocks	= new ArrayList<>();
    /**
     * One more than the highest index stored; written under the write lock and volatile, so
     * getNumTuples can read it without locking.
     */
    private volatile long                 	tupleCount		= 0;
    /**
     * Number of tuples the allocated blocks can hold, always a multiple of tuplesPerBlock.
     */
    private volatile long                 	tupleCapacity	= 0;
    /**
     * Set once and never cleared; read without the lock.
     */
    private volatile boolean              	edgeComplete	= false;
    private final ReadWriteLock         	rwLock			= new ReentrantReadWriteLock();


    //-------------------------------------------------------------------------
    // Constructor
    //-------------------------------------------------------------------------
    
    public EdgeData(int theEdgeNumber, IDimension[] dims) {
    	this(theEdgeNumber, dims, DEFAULT_TUPLES_PER_BLOCK);
    }

    public EdgeData(int theEdgeNumber, IDimension[] dims, int nTuplesPerBlock) {
        edgeNumber = theEdgeNumber;
        dimensions = dims;
        tuplesPerBlock = nTuplesPerBlock;
        membersPerBlock = dimensions.length * tuplesPerBlock;
    }

    
    //-------------------------------------------------------------------------
    // Properties
    //-------------------------------------------------------------------------
    
    public IDimension[] getDimensions()	{ return dimensions; }
    
    
    //-------------------------------------------------------------------------
    // Operations on Edge data
    //-------------------------------------------------------------------------
    
    // Store one tuple at a specific index. If the tuple index is less than 
    // the current tuple count, it means it was already set, and will be ignored.
    // Nothing is stored once the edge is complete.
    
    public void setTuple(long tupleIndex, ITuple t) throws IllegalStateException {
        // Checked before taking the lock, so tuples arriving after setEdgeComplete are dropped
        // silently.
        if(edgeComplete) return;
        
        int cardinality = t.size();
        // Thrown before locking, leaving the stored data unchanged.
        if(cardinality != dimensions.length) {
            throw new IllegalArgumentException("Tuple size is not consistent with edge size.");
        }
        
        boolean wasStored = false;
        rwLock.writeLock().lock();
        try {
            // Any index below tupleCount is ignored, so a stored slot is never overwritten,
            // including slots skipped by an earlier larger index.
            if(tupleIndex < tupleCount) return; // we already have that tuple
            // Example with 128 tuples per block and 3 dimensions: index 300 grows capacity to 384
            // (three blocks), then lands in block 2 at member offset (300 % 128) * 3 = 132.
            ensureCapacity(tupleIndex + 1);
            
            IMember[] block = blocks.get((int)(tupleIndex / tuplesPerBlock));
            int offsetInBlock = ((int)(tupleIndex % tuplesPerBlock)) * cardinality;
            for (int i = 0; i < cardinality; ++i) {
                block[offsetInBlock + i] = t.getMember(i);
            }
            
            // The count jumps to index + 1 rather than being incremented, so unset indexes below
            // it keep null members, and getTuple returns those slots as tuples of nulls.
            tupleCount = tupleIndex + 1;
            
            wasStored = true;
        } finally {
            rwLock.writeLock().unlock();
        }
        
        // Logging runs after the lock is released, so tracing does not lengthen the time the write
        // lock is held.
        if(wasStored) {
	        XQELogger tupleDataLogger = RSCacheLog.getTupleDataLogger();
	        if (tupleDataLogger.isOn(LogLevel.TRACE)) {
	            tupleDataLogger.log(LogLevel.TRACE, String.format("Stored tuple in EdgeData.setTuple(long, ITuple) for edge %d and index %d: %s", edgeNumber, tupleIndex, t.toString()));
	        }
        }
    }
    
    // Return a tuple at a specific index.
    // If the tuple index is not below the current tuple count, returns null when
    // the edge is complete and throws IncompleteCacheException otherwise.
    
    public ITuple getTuple(long tupleIndex) {
        // An IncompleteCacheException leaves this false, so the finally block counts a miss.
        boolean cacheHit = false;
        rwLock.readLock().lock();
        try {
	        if(tupleIndex >= tupleCount) {
	            // Reading past the end of a complete edge counts as a hit and returns null, the
	            // end-of-axis signal.
	            if(edgeComplete) {
	                cacheHit = true;
		            return null;
	            } else {
	            	throw new IncompleteCacheException(tupleIndex);
	            }
	        }
	        
	        int cardinality = dimensions.length;
	        IMember[] block = blocks.get((int)(tupleIndex / tuplesPerBlock));
	        int offsetInBlock = ((int)(tupleIndex % tuplesPerBlock)) * cardinality;
	        // A new member array is built on each call, so the block array itself is never handed
	        // out.
	        IMember[] members = new IMember[cardinality];
	        for (int i = 0; i < cardinality; ++i) {
	            members[i] = block[offsetInBlock + i];
	        }
	
            cacheHit = true;
	        return new Tuple(members);
        } finally {
            // The unlock comes first, so logging and metric updates run outside the read lock.
            rwLock.readLock().unlock();
            
	        XQELogger tupleDataLogger = RSCacheLog.getTupleDataLogger();
	        if (cacheHit) {
	            if (tupleDataLogger.isOn(LogLevel.TRACE)) {
	                tupleDataLogger.log(LogLevel.TRACE, String.format("Cache hit in EdgeData.getTuple(long) for edge %d and tuple index %d.", edgeNumber, tupleIndex));
	            }

	            RSCacheMetrics.getTupleHitCount().increment();
	        } else {
	            if (tupleDataLogger.isOn(LogLevel.TRACE)) {
	                tupleDataLogger.log(LogLevel.TRACE, String.format("Cache miss in EdgeData.getTuple(long) for edge %d and tuple index %d.", edgeNumber, tupleIndex));
	            }

	            RSCacheMetrics.getTupleMissCount().increment();
	        }
        }
    }
    
    
    //-------------------------------------------------------------------------
    // Block helper functions
    //-------------------------------------------------------------------------
        
    private void ensureCapacity(long capacity) {
        // Called only from setTuple under the write lock; it adds whole blocks until the requested
        // count fits.
        while (tupleCapacity < capacity) {
            addTupleBlock();
        }
    }
    
    private void addTupleBlock() {
        blocks.add(new IMember[membersPerBlock]);
        tupleCapacity += tuplesPerBlock;
    }
    
    
    //-------------------------------------------------------------------------
    // State
    //-------------------------------------------------------------------------
    
    /**
     * returns whether this Edge has received the final tuple, ie. it is complete
     * @return - whether this edge is complete
     */
    public boolean isEdgeComplete() {
        return edgeComplete;
    }
    
    public void setEdgeComplete() {
        this.edgeComplete = true;
    }
    
    public long getNumTuples() {
        return tupleCount;
    }

    
    //-------------------------------------------------------------------------
    // Sizes
    //-------------------------------------------------------------------------
    
    public long getRetainedSize() {
        // Uses tupleCapacity, not tupleCount, because blocks are allocated whole; e.g. 2
        // dimensions and a capacity of 256 add 512 references. Only the references are counted,
        // not the member objects they point to.
        return ValueSizeInfo.getSizeOf(ValueSizeInfo.ValueEntry.DEFAULT) +
        	ValueSizeInfo.getSizeOf(ValueSizeInfo.ValueEntry.OBJECTREFERENCE) + // arrayLists (blocks)
	        ValueSizeInfo.getSizeOf(ValueSizeInfo.ValueEntry.PRIMITIVEBOOLEAN) + // edgeComplete
	      3*ValueSizeInfo.getSizeOf(ValueSizeInfo.ValueEntry.PRIMITIVEINT) + // edgeNumber, tuplesPerBlock, membersPerBlock
	      2*ValueSizeInfo.getSizeOf(ValueSizeInfo.ValueEntry.PRIMITIVELONG) + // tupleCount, tupleCapacity
	        ValueSizeInfo.getSizeOf(ValueSizeInfo.ValueEntry.ARRAYLIST) + // blocks
        (dimensions.length*tupleCapacity) * ValueSizeInfo.getSizeOf(ValueSizeInfo.ValueEntry.OBJECTREFERENCE) // members
        ;
    }

    
    //-------------------------------------------------------------------------
    // Serialization
    //-------------------------------------------------------------------------

	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		
		// Each tuple is read through getTuple, so printing also takes the read lock, is traced and
		// counts as a hit in the metrics.
		for(long tupleIndex=0 ; tupleIndex<tupleCount ; tupleIndex++) {
			ITuple tuple = getTuple(tupleIndex);
			sb.append(tuple.toString()).append("\n");
		}
		
		return sb.toString();
	}
	    
}
