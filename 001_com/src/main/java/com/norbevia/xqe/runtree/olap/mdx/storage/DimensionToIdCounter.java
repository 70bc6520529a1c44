/*
 * Gives each dimension a dense index 0, 1, 2 and so on in order of first request, keyed by its
 * unique name, and maps indexes back to the dimension object. A read-write lock lets lookups run
 * together; only a miss takes the write lock. There the name is checked again before a new index
 * is handed out, so one name never gets two indexes. The list position of each dimension equals
 * its index, because both are updated in the same write-locked step.
 */
package com.norbevia.xqe.runtree.olap.mdx.storage;

import com.norbevia.xqe.metadata.IDimension;
import com.norbevia.xqe.util.pool.XQEIntegerPool;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Simple Object that will keep track of a Dimension and it's Id
 */
public class DimensionToIdCounter {
    private static final int INITIAL_DIM_ORDER_MAP_SIZE_50 = 50; 
    private int maxDimId = -1;
    private Map<String, Integer> dimensionToOrder = new HashMap<String, Integer>(INITIAL_DIM_ORDER_MAP_SIZE_50);
    private List<IDimension> orderToDimension = new ArrayList<IDimension>(INITIAL_DIM_ORDER_MAP_SIZE_50);
    private ReadWriteLock dimOrderLock = new ReentrantReadWriteLock();
    
    /**
     * Method getDimensionIndex.
     * @param dim
     * @return int
     */
    public int getDimensionIndex(IDimension dim) {  
        int result = -1;
        String dimKey = dim.getUniqueName();
        dimOrderLock.readLock().lock();
        try {
            Integer dimIdx = dimensionToOrder.get(dimKey); 
            if (dimIdx != null) {
                result = dimIdx.intValue();
            } /* else result stays -1 */
        } finally {
            dimOrderLock.readLock().unlock();
        }

        if (result == -1) {
            dimOrderLock.writeLock().lock();
            try {
                /* Check again, in case another thread added. */
                Integer dimIdx = dimensionToOrder.get(dimKey); 
                if (dimIdx != null) {
                    result = dimIdx.intValue();
                } else {
                    // Example: with indexes 0 and 1 already given, maxDimId goes from 1 to 2 and
                    // the dimension is appended at list position 2.
                    maxDimId++;
                    dimensionToOrder.put(dimKey, XQEIntegerPool.getInteger(maxDimId));
                    /* Need to add to orderToDimension maintaining index positions here. */
                    orderToDimension.add(dim);
                    result = maxDimId;
                }
            } finally {
                dimOrderLock.writeLock().unlock();
            }
        }
        return result;

    }
    
    /**
     * Method getByIndex.
     * @param dimensionOrder
     * @return IDimension
     */
    public IDimension getByIndex(int dimensionOrder) {
        dimOrderLock.readLock().lock();
        try {
            // An index not yet handed out throws IndexOutOfBoundsException, as ArrayList.get does.
            return orderToDimension.get(dimensionOrder);
        } finally {
            dimOrderLock.readLock().unlock();
        }
    }

    /**
     * Method getMaxDimensionIndex.
     * @return int
     */
    public int getMaxDimensionIndex() {
        dimOrderLock.readLock().lock();
        try {
            // Stays -1 until the first dimension is registered.
            return maxDimId;
        } finally {
            dimOrderLock.readLock().unlock();
        }
    }
    
}
