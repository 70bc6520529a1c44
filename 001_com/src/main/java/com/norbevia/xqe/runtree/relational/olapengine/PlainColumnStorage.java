/*
 * Keeps a column for first-in first-out reading. The first value is copied straight into the read
 * buffer. Later values are copied into a list while the allocator grants memory, and the rest are
 * encoded to the stream. The state only returns to initial when the column empties. clearlast
 * drops the newest values, either at once or through a cutoff.
 */
package com.norbevia.xqe.runtree.relational.olapengine;

import com.norbevia.xqe.data.values.IEncodable;
import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.exception.XQERuntimeException;

import java.io.EOFException;
import java.io.IOException;
import java.util.LinkedList;

/**
 * Provides storage for plain columns
 * 
 * Values are buffered in memory until the memory allocator runs out of memory.
 * Remaining values are saved on disk
 * 
 * 
 */
public class PlainColumnStorage extends AbstractColumnStorage 
                                implements IPlainColumnStorage {

    protected LinkedList<IValue> values = null;
    protected State state;
    protected State stateInitial;
    protected State stateInMemory;
    protected State stateOnDisk;
    /**
     * True only when the buffer already holds the next value, which is the case for the first
     * value stored into an empty column.
     */
    protected boolean isLoaded;
    /**
     * Remaining-record count at which reading stops and the rest is discarded; zero disables it.
     */
    private int cutoff;

    /**
     * Constructor
     * @param control
     */
    public PlainColumnStorage(ColumnStorageControl control) {

    	super(control);
        values = new LinkedList<IValue>();
        stateInitial = new StateInitial();
        stateInMemory = new StateInMemory();
        stateOnDisk = new StateOnDisk();
        
        state = stateInitial;
        cutoff = 0;
    }

    @Override
  	public boolean retrieve() {
        if (valueCount == 0) {
            return false;
        }

        // The list is read before the stream because every listed value was stored before the
        // first encoded one.
        if (!isLoaded) {
        	if(values.size() > 0) { //get value from memory
	            IValue value = values.removeFirst();
	            allocator.releaseMemory(value.sizeOf());
	            buffer.copyFrom(value);
        	} else { //get value from disk
	            try {
	                ((IEncodable) buffer).decode(context, iStream);
	            } catch (IOException e) {
	            	throw new XQERuntimeException(e);
	            }
            }
        }
        
        valueCount--;
        isLoaded = false;
        // This runs before the zero check so that a cutoff clear also resets the state. For
        // example, five values with clearlast(2) give three reads, and the next retrieve returns
        // false.
        if(valueCount == cutoff && cutoff > 0){
        	clear();
        }
        
        if (valueCount == 0) {
            state = stateInitial;
        }
        return true;
    }

    /**
     * Discards every unread value. It returns the listed values' memory and reads the stream to
     * its end so the encoded values are skipped. It relies on the state still showing whether
     * anything was encoded, so callers reset the state only after it.
     */
    private void clear(){
    	for (IValue value : values) {
    		allocator.releaseMemory(value.sizeOf());
    	}
    	values.clear();
    	if (state == stateOnDisk){
			try {
	            while(true){
					iStream.read();
	            }
            } catch (EOFException e) {
	        	//reached end of file, do nothing
            }catch (IOException e) {
            	throw new XQERuntimeException(e);
            }
    	}
    	cutoff = 0;
    	valueCount = 0;
    }

    @Override
    public void store(IValue theValue) {
        state.store(theValue);
    }


    /**
     * Interface
     */
    private static interface State {
        public void store(IValue theValue);
    }

    /**
     * State just after initialization 
     */
    private class StateInitial implements State {
        @Override
        public void store(IValue theValue) {
        	buffer.copyFrom(theValue);
        	isLoaded = true;
            valueCount++;
            state = stateInMemory;
        }
    }

    /**
     * State when we are storing values in memory. 
     */
    private class StateInMemory implements State {

        @Override
        public void store(IValue theValue) {
            if (allocator.allocateMemory(theValue.sizeOf())) { 
                values.add((IValue) theValue.copy());
                valueCount++;
            } else {
                // Once memory is refused, later values are encoded until the column empties, even
                // if reading frees memory.
                state = stateOnDisk;
                state.store(theValue);
            }
        }
    }
    
    /**
     * State when we are storing values on disk. 
     */
    private class StateOnDisk implements State {

        @Override
        public void store(IValue theValue) {
            try {
                ((IEncodable) theValue).encode(context, oStream);
                valueCount++;
            } catch (IOException e) {
            	throw new XQERuntimeException(e);
            }
        }
    }
    

	@Override
    public void clearlast(int n) {
	    // Dropping exactly the remaining count empties the column now. Otherwise the drop happens
	    // during reading, and n of zero sets no cutoff.
	    if(valueCount == n){
	    	clear();
	    	state = stateInitial;
	    } else {
	    	cutoff = n;
	    }
    }
}
