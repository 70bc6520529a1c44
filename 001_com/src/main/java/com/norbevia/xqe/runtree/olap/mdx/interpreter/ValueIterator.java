package com.norbevia.xqe.runtree.olap.mdx.interpreter;

import java.util.Iterator;

/** represents the concept of an Iterator that can edit the current value.
 *  ie. For editing a cube slice returned by NestedSetAxisNode.createTupleIterator()
 *      if the value is modified all the tuple and cells are expected to be re-created
 *      to match the new key and value.
 * 
 */
public interface ValueIterator
		extends Iterator<Object> {

	/** sets the current value to the specified object.  Does not alter
	 * any iterator state such as current value.
	 * <p/>
	 * Note: IllegalArgumentException is used to leverage Java's built
	 * in unchecked exception to describe the scenario where currentValue is in 
	 * an illegal state (at start or end of data).
	 * @param valueToSet the object to attempt to set the value to.
	 */
	void setValue(Object valueToSet)
		throws IllegalStateException, IllegalArgumentException;
	
}
