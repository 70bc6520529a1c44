package com.norbevia.xqe.resultset.interfaces;

/**
 * A resultset that can be prefetched into a cache in the background.
 */
public interface IBackgroundLoadable
{
	/**
	 * Background load the results.
	 * This allows preloading data into a cache.
	 * 
	 * @return true if caching started or was done. false if no caching was done.
	 */
	public boolean loadInBackground();
}
