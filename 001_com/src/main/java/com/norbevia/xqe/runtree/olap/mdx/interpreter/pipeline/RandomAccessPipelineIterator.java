package com.norbevia.xqe.runtree.olap.mdx.interpreter.pipeline;

import com.norbevia.xqe.runtree.olap.mdx.interpreter.BlockOrdinalChangeContextTransformIterator;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.Cell;
import com.norbevia.xqe.util.primitive.HashMapLongObject;
import com.norbevia.xqe.util.primitive.IteratorLong;

import java.util.Iterator;

/**
 * This is an iterator which wraps another iterator (sourceIter).
 * This uses getValueAtOrdinal method which is how it can implement Random Access.
 */
public class RandomAccessPipelineIterator implements Iterator<Object>{
	
	private final Iterator<Object> sourceIter;
	/**
	 * Values pulled from the source while seeking another ordinal, keyed by their ordinal; next()
	 * drains these before pulling from the source again.
	 */
	private final HashMapLongObject<Object> fetchedValues = new HashMapLongObject<Object>();
	private long prevReturnedOrdinal;
	/**
	 * Reset to null by getValueAtOrdinal, since that call may add to or remove from fetchedValues
	 * and a stale key iterator would no longer match the map.
	 */
	private IteratorLong fetchedValuesIterator = null;
	
	/**
	 * @param aSourceIter The Iterator we need to wrap.
	 */
	public RandomAccessPipelineIterator(Iterator<Object> aSourceIter) {
		sourceIter = aSourceIter;
	}

	@Override
	public boolean hasNext() {
		// Buffered values count as remaining even after the source is exhausted.
		return !fetchedValues.isEmpty() || sourceIter.hasNext();
	}

	@Override
	public Object next() {
		Object nextObj = null;
		if(fetchedValues.isEmpty()) {
			nextObj = pullNextValueFromSourceIterator();
		} else {
			if(fetchedValuesIterator == null) {
				fetchedValuesIterator = fetchedValues.keySetIterator();
			}
			// Buffered values come back in the map's key order, not necessarily the order they
			// were pulled from the source.
			prevReturnedOrdinal = fetchedValuesIterator.next();
			nextObj = fetchedValues.get(prevReturnedOrdinal);
			fetchedValuesIterator.remove();
		}
		return nextObj;
	}
	
	/**
	 * This method allows the decorator to pull the next value in the iterated and keep track
	 * of the ordinal for the cell being pulled.
	 * @return object in the next iteration of the wrapped iterator.
	 */
	private Object pullNextValueFromSourceIterator(){
		Object nextObj = sourceIter.next();
		// A Cell carries its own ordinal; any other value takes its ordinal from the wrapped
		// BlockOrdinalChangeContextTransformIterator, so other source types cannot be tracked and
		// are rejected.
		if(nextObj instanceof Cell) {
			prevReturnedOrdinal  = ((Cell)nextObj).getOrdinal(); 
		} else {
			if(sourceIter instanceof BlockOrdinalChangeContextTransformIterator) {
				prevReturnedOrdinal  = ((BlockOrdinalChangeContextTransformIterator)sourceIter).getPrevBlockOrdSurrogateId();
			} else {
				throw new UnsupportedOperationException("Unsupported iterator type " + sourceIter.getClass());
			}
		}
		return nextObj;
	}
	

	@Override
	public void remove() {
		throw new UnsupportedOperationException("Remove is not supported");
	}

	/**
	 * @return the ordinal of the currently returned object.
	 */
	public long getPrevBlockOrdSurrogateId() {
		return prevReturnedOrdinal;
	}
	
	/**
	 * This is where random access occurs.<BR>
	 * This method will try and fetch the value of the object at the specified ordinal.
	 * If the value has been previously fetched it will return the value from the fetchedValues map.
	 * If the value has not been previously fetch, it will loop through the wrapped iterator until that value is
	 * pulled from the iterator (using,  <code>pullNextValueFromSourceIterator()</code>), storing the values
	 * pulled along the way in the fetchedValues map.
	 * @param ordinal The surrogate ordinal associated with the value we want.
	 * @return the object associated with the ordinal; or null if the ordinal is not found.
	 */
	public Object getValueAtOrdinal(long ordinal) {
		// Removing rather than reading means each buffered value is returned at most once, whether
		// through here or through next().
		Object returnObject = fetchedValues.remove(ordinal);
		if(returnObject == null) {
			while(sourceIter.hasNext()) {
				Object value = pullNextValueFromSourceIterator();
				// Every value passed over on the way to the wanted ordinal is buffered, so later
				// lookups or next() calls still see it.
				if (prevReturnedOrdinal == ordinal){
					returnObject = value;
					break;
				}
				fetchedValues.put(prevReturnedOrdinal, value);
			}
		}
		fetchedValuesIterator = null;
		if(returnObject != null) {
			prevReturnedOrdinal = ordinal;
		} else {
			// An ordinal that is neither buffered nor found before the source runs out leaves -1
			// as the current ordinal and returns null.
			prevReturnedOrdinal = -1;
		}
		return returnObject;
	}

}
