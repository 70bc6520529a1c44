package com.norbevia.xqe.resultsets.md;

import com.norbevia.xqe.util.LinkedStack;

import java.util.BitSet;
import java.util.Iterator;

/**
 * Cuboidic support class to identify whether provider should cache data 
 * (certain axes and cells)
 *
 *
 */
public class CacheHints extends CacheUsageHints
{
	/**
	 * Maximum optimizations. Cache all rows and columns. Only use tuples.
	 */
	private boolean cacheAlways = false;
	
	/**
	 * indicates, cells shall be always cached
	 */
	private boolean cacheCellsAlways = false;
	
	private CacheUsageHints cacheUsageHints = null;
	
	public CacheHints(boolean pUseTuples)
	{
		super(pUseTuples);
	}
	
	
	public CacheHints(BitSet pAxesToCache, boolean pCacheCells)
	{
		super(pAxesToCache, pCacheCells);
	}

	public CacheHints(BitSet pAxesToCache, boolean pCacheCells, boolean pCacheCellsAlways)
	{
		super(pAxesToCache, pCacheCells);
		this.cacheCellsAlways = pCacheCellsAlways;
	}

	public static CacheHints cacheOneAxisNoCells(int pAxis)
	{
		if (pAxis < 0)
		{
			throw new IllegalArgumentException();
		}
		BitSet bitSet= new BitSet();
        bitSet.set(pAxis);
		return new CacheHints(bitSet, false);
	}

	public static CacheHints cacheCellsOnly()
	{
		return new CacheHints(null, true);
	}
	
	public static CacheHints cacheCellsAlways()
	{
		return new CacheHints(null, true, true);
	}
	
	public static CacheHints cacheAll()
	{
	    CacheHints resultHints = new CacheHints(true);
	    resultHints.setCacheAlways(true);
		return resultHints;  
	}

	public static CacheHints cacheNone()
	{
		return new CacheHints(null /*axesToCache*/, false /*cacheCells*/);  
	}


	/**
	 * Indicates, whether provider should cache a particular axis
	 * @param stack
	 * @param pAxis
	 * @return
	 */
	public static boolean isAxisCached(LinkedStack<CacheHints> stack, int pAxis)
	{
		// The stack is walked from its iterator's first element onward; the first hint that either
		// uses or caches the axis decides, so an axis used by an outer context is never reported
		// as cached even if a later hint caches it.
		if (pAxis < 0) 
        { 
            throw new IllegalArgumentException();  
        }
		Iterator<CacheHints> it = stack.iterator();
		while (it.hasNext())
		{
			CacheHints hint = it.next();
			if (hint.isUseAxis(pAxis))
			{
				return false;
			}
			if (hint.isAxisCached(pAxis))
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * indicates, whether provider should cache cells or not
	 * @param stack
	 * @return
	 */
	public static boolean isCellsCached(LinkedStack<CacheHints> stack)
	{
		Iterator<CacheHints> it = stack.iterator();
		while (it.hasNext())
		{
			CacheHints hint = it.next();
			// Same first-match rule as for axes: a hint that uses cells stops the search with
			// false before its own cacheCells flag is looked at.
			if (hint.isUseCells())
			{
				return false;
			}
			if (hint.cacheCells)
			{
				return true;
			}
		}
		return false;
	}



	public void optimizeCache(LinkedStack<CacheHints> stack, int numAxes)
	{
		// A hint built by cacheAll keeps every axis and cells cached regardless of what the
		// surrounding contexts already cache.
		if (cacheAlways) return;

		for (int i = 0; i < numAxes; ++i)
		{
			if (isAxisCached(stack, i))
			{
				// With cacheAllAxes set there is no explicit bit set to clear from, so it is first
				// expanded to bits 0..numAxes-1; for numAxes 3 and axis 1 cached above, the result
				// is {0, 2}.
				if (cacheAllAxes)
				{
					cacheAllAxes = false;
					// switch to an explicit set holding all axes
					axesToCache = new BitSet();
					axesToCache.set(0, numAxes);
				}
				// A null set means no axis is cached here, so there is nothing to clear.
				if (axesToCache != null)
				{
				    // The outer, higher contexts determine, which dimensions are used and which not.
					// We clear each of these dimensions from the cache hints
					axesToCache.clear(i);				
				}
			}
		}
		// cacheCellsAlways overrides the stack and forces cells on; otherwise cells are turned off
		// when a context higher in the stack already caches them.
		if (cacheCellsAlways)
		{
			cacheCells = true;
		}
		else
		{
			if (isCellsCached(stack))
			{
				cacheCells = false;
			}
		}
	}


	public void setCacheAlways(boolean pCacheAlways)
	{
		this.cacheAlways = pCacheAlways;
	}

	
	public void setUseAxis(int pAxis)
	{
		// Used axes are kept as the axis bit set of a separate CacheUsageHints, created on first
		// use with cells off.
		if (isUseAxis(pAxis)) // no duplicates
		{
		    return;
		}
		
	    BitSet axes = null;
		if (cacheUsageHints == null )
		{
			axes = new BitSet();
    		cacheUsageHints = new CacheUsageHints(axes, false /*pCacheCells*/);
		}
		else
		{
		    axes = cacheUsageHints.axesToCache;
		}
		
		axes.set(pAxis);
	}
	
	
	public boolean isUseAxis(int pAxis)
	{
		if (this.cacheUsageHints == null)
		{
			return false;
		}
		return cacheUsageHints.isAxisCached(pAxis);
	}

	
	public boolean isUseCells()
	{
		if (this.cacheUsageHints == null)
		{
			return false;
		}
		return cacheUsageHints.isCacheCells(); 
	}
	
	
}
