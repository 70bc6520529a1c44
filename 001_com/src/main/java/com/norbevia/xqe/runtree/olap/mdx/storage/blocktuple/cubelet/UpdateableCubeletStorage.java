package com.norbevia.xqe.runtree.olap.mdx.storage.blocktuple.cubelet;

import com.norbevia.xqe.resultset.interfaces.ISet;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.TupleValue;
import com.norbevia.xqe.runtree.olap.mdx.metadata.Cube;
import com.norbevia.xqe.runtree.olap.mdx.storage.blocktuple.incremental.IncrementManager;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Cubelet storage that creates updateable cubelets.
 *
 *
 */
public class UpdateableCubeletStorage extends CubeletStorage {

    protected IncrementManager incrementMgr = null;

	public UpdateableCubeletStorage(Cube inputCube)
	{
		super(inputCube);
	}

	/**
	 * set this storage to use the supplied increment manager.
	 *
	 * @param incrementManager to use when expiring cubelets
	 */
	public void setIncrementManager(IncrementManager incrementManager)
    {
        incrementMgr = incrementManager;
    }

	@Override
	protected Cubelet createNewCubelet( ISet querySet, Iterator<TupleValue> tupleValues, String hint)
	{
		return new UpdateableCubelet(querySet, tupleValues, cubeletMonitor, hint);
	}

    /**
     * return a collection of the updateable cache entries
     * @return
     */
    public Collection<UpdateableCacheEntry> getUpdateableCubelets()
    {
        Set<UpdateableCacheEntry> updateableCubelets = new HashSet<UpdateableCacheEntry>();

        // covers both the current and the old cache
        fill(updateableCubelets, tupleStorage.getCache().iterator());
        fill(updateableCubelets, tupleStorage.getOldCache().iterator());
        return updateableCubelets;
    }

    /**
     * @return the lowest latest incrementId of any updateable cubelet in the cache.
     */
    public int getUpdateableCubeletsOldestIncrementId()
    {
        // With no updateable cubelets the result stays Integer.MAX_VALUE.
        int oldestId = Integer.MAX_VALUE;
        for(UpdateableCacheEntry cubelet:getUpdateableCubelets())
        {
            oldestId = Math.min(oldestId, cubelet.getLatestIncrementId());
        }

        return oldestId;
    }

    /**
     * @return the number of cubelets in the active and transitional caches
     */
    public int getNumCublets()
    {
        // A cubelet present in both caches is counted twice here, unlike in getUpdateableCubelets.
        return tupleStorage.getCache().size() + tupleStorage.getOldCache().size();
    }

    @Override
    protected void removeExpiredCubelets(ConcurrentLinkedQueue<Cubelet> cubelets)
    {
        // only do expiration if an increment manager is present
        if (incrementMgr!=null)
        {
            int oldestActiveIncrementID = incrementMgr.getOldestActiveIncrementID();

            for ( Cubelet c: cubelets)
            {
                // Updateable cubelets are kept, as they can take increments; only fixed cubelets
                // whose base is older than every active increment are removed.
                if ( !c.isUpdateable() &&
                        c.getBaseIncrementId() < oldestActiveIncrementID)
                {
                        // Removing while iterating is allowed here because ConcurrentLinkedQueue
                        // iterators are weakly consistent and do not throw.
                        cubelets.remove(c);
                }
            }
       }
    }

    /**
     * fill a set with the updateable cache entries from a collection of cubelets
     * @param updateableCubelets
     * @param cubeletIterator
     */
    private void fill(Set<UpdateableCacheEntry> updateableCubelets, Iterator<Cubelet> cubeletIterator)
    {
        if (cubeletIterator != null)
        {
	        while(cubeletIterator.hasNext())
	        {
	            Cubelet cubelet = cubeletIterator.next();
	            // The cast relies on every updateable cubelet implementing UpdateableCacheEntry.
	            if (cubelet.isUpdateable())
	            {
	                updateableCubelets.add((UpdateableCacheEntry)cubelet);
	            }
	        }
        }
    }
}
