package com.norbevia.xqe.runtree.olap.edgemapping.edgeelementfactory;

import com.norbevia.xqe.exception.RequestCanceledException;
import com.norbevia.xqe.runtree.olap.edgemapping.AbstractOLAPEdgeElement;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Thread-safe map from element ID to element, guarded by a fair read/write lock so that many
 * readers can run together and writers get exclusive access.
 */
public class EdgeElementIndex {

	public static final int QUERYTREE_UNLIMITED_DEPTH = 0;
	
	private Map<Integer, AbstractOLAPEdgeElement> mIdMap = new HashMap<Integer, AbstractOLAPEdgeElement>();
	
	private Lock readLock;
	private Lock writeLock;
	
	public EdgeElementIndex(){
		// Fair mode grants the lock roughly in arrival order, so a steady stream of readers cannot
		// starve a writer.
		final ReadWriteLock lock = new ReentrantReadWriteLock(/*fair*/true);
		readLock =  lock.readLock();
		writeLock = lock.writeLock();
	}
	
	/**
	 * Remove an EdgeElement from the index
	 * @param edgeElement
	 * @throws RequestCanceledException 
	 */
	public void removeElement(AbstractOLAPEdgeElement edgeElement) {
		// The ID is read before locking, so a change to the element's ID after it was added leaves
		// the old key in the map.
		final Integer edgeElementId = edgeElement.getId();
		
		try {
			// An interrupt while waiting for the lock is turned into RequestCanceledException, so
			// a cancelled request stops instead of blocking.
			writeLock.lockInterruptibly();			
			try{
				mIdMap.remove(edgeElementId);
			} finally{
				writeLock.unlock();
			}
		} catch (InterruptedException ie){ throw new RequestCanceledException();}
	}

	/**
	 * Add an EdgeElement to the index
	 * @param edgeElement
	 * @throws RequestCanceledException 
	 */
	public void addElement(AbstractOLAPEdgeElement edgeElement) {
		final Integer edgeElementId = edgeElement.getId();

		try{
			writeLock.lockInterruptibly();
			try{
				// A second element with the same ID replaces the first.
				mIdMap.put(edgeElementId, edgeElement);
			} finally{
				writeLock.unlock();
			}
		} catch (InterruptedException ie){ throw new RequestCanceledException();}
	}

	/**
	 * Retrieve an EdgeElement from the index by ID
	 * @param edgeElementId
	 * @return the element with that ID, or null if there is none
	 * @throws RequestCanceledException 
	 */
	public AbstractOLAPEdgeElement getElementByID(Integer edgeElementId) {
		try {
			readLock.lockInterruptibly();
			AbstractOLAPEdgeElement edgeElement = null;
			try {
				edgeElement = mIdMap.get(edgeElementId);	
			} finally{
				readLock.unlock();
			}
			return edgeElement;
		} catch (InterruptedException ie){ throw new RequestCanceledException();}
		
	}

	/**
	 * Validate that the element is an element we know about, i.e. it's ID is in our map
	 * @param edgeElement
	 * @return true if the element's ID is in the index
	 * @throws RequestCanceledException 
	 */
	public boolean validateElementIsIndex(AbstractOLAPEdgeElement edgeElement) {
		boolean hasKey = false;
		
		try {
			readLock.lockInterruptibly();
			try {
				// This checks the ID only, not identity, so another element carrying the same ID
				// also counts as indexed.
				hasKey = mIdMap.containsKey(edgeElement.getId());	
			} finally{
				readLock.unlock();
			}
		} catch (InterruptedException ie) { throw new RequestCanceledException();}
		return hasKey;
	}
}
