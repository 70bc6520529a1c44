/*
 * Evaluates a set against the interpreter context by building and running a select query, with a
 * per-thread LRU cache of results. getSetResults first tries the cache, keyed by the context set,
 * ss and set, but only under default settings and when the set sizes fall inside the XMdxLocal
 * limits; a hit returns a copy. On a miss it removes from the context set, and from ss, the
 * hierarchies or dimensions already in set or ss. It then crossjoins set with what remains of the
 * context and puts ss and set on up to two axes. It runs the query and may cache a copy of the
 * result. The nonEmpty and applySecurity settings must be made before getSetResults is called.
 */
package com.norbevia.xqe.runtree.olap.mdx.interpreter;

import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.metadata.IDimension;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.metadata.IMember;
import com.norbevia.xqe.resultset.interfaces.ISet;
import com.norbevia.xqe.runtree.olap.XMdxLocal;
import com.norbevia.xqe.runtree.olap.mdx.metadata.Cube;
import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.trace.XQELog;
import com.norbevia.xqe.trace.XQELogger;

import java.util.Iterator;

import org.apache.commons.collections.map.LRUMap;

public class SetEvaluator
{
	/**
	 * Length of the cache key arrays: slot 0 holds the context set, slot 1 holds ss and slot 2
	 * holds set.
	 */
	private static final int MAGIC_NUMBER_3 = 3;
	private InterpreterContext interpreterContext;
	/**
	 * When true, each filled axis is marked non-empty and the query cache is skipped.
	 */
	private boolean nonEmpty = false;
	// whether or not to apply security restrictions
	private boolean applySecurity = true;
	
	
	public SetEvaluator(InterpreterContext ic)
	{
		this.interpreterContext = ic;
	}
	
	public SetEvaluator(InterpreterContext ic, boolean ne)
	{
		this.interpreterContext = ic;

		this.nonEmpty = ne;
	}
	
	public void setNonEmpty(boolean ne)
	{
		nonEmpty = ne;
	}
	
	public void setApplySecurity(boolean theApplySecurity)
	{
		applySecurity = theApplySecurity;
	}
	
	/**
	 * Scans every key in this thread's LRU map in turn, and matches a key only when each slot is
	 * the same object or equal. It returns a copy so that the caller cannot change the cached
	 * entry. It returns null when the thread has no map or no key matches.
	 */
	private IResultSet getFromQueryCache(ISet[] keyset)
	{
		IResultSet rs = null;
		String threadId = Thread.currentThread().getName();
		LRUMap lruMap = XMdxLocal.getLocalCache(threadId);
		if (lruMap == null)
			return null;
		Iterator<ISet[]> it = lruMap.keySet().iterator();
		while (it.hasNext())
		{
			boolean matched = true;
			ISet[] cachedAxes = it.next();
			for (int i=0; i<(cachedAxes.length); i++)
			{
				// The reference check comes first so that equals is skipped when the same set
				// object is reused.
				if ((keyset[i] != cachedAxes[i])
					&& (keyset[i].equals(cachedAxes[i]) == false) )
				{
					matched = false;
					break;
				}
			}
			if (matched)
			{
				rs = (IResultSet) XMdxLocal.getLocalCache(threadId).get(cachedAxes);
				return ((ResultSet) rs).copy();
			}
		}
		return rs;
	}
	
	
	/**
	 * Copies the three key sets into new Set instances and stores a copy of the result, so later
	 * changes to the caller's sets or result set do not reach the cache. Each key must be a Set.
	 */
	private void putInQueryCache(ISet[] keys, IResultSet rs)
	{
		// deep copy, the key sets
		String threadId = Thread.currentThread().getName();
		ISet[] keyset = new ISet[MAGIC_NUMBER_3];
		keyset[0] = new Set((Set) keys[0]);
		keyset[1] = new Set((Set) keys[1]);
		keyset[2] = new Set((Set) keys[2]);
		XMdxLocal.putInLocalCache(threadId, keyset, ((ResultSet) rs).copy());
	}

	 public IResultSet getSetResults(ISet set, ISet ss) throws InterpreterException
	 {
		Set contextSet = this.interpreterContext.getContextSet();
		IResultSet rs = null;		
		boolean useQueryCache = false;
	
		// The key holds the sets as passed in, before the context set and ss are trimmed below, so
		// a later call with the same inputs finds this entry.
		ISet[] keyset = new ISet[MAGIC_NUMBER_3];
		keyset[0] = contextSet;
		keyset[1] = ss;
		keyset[2] = set;
	                      
		// The cache key holds only the sets, so only evaluations with the default settings use it.
		if ((XMdxLocal.RESULTSET_LRUMAP_MAXSIZE > 0) && this.applySecurity && !this.nonEmpty)
		{
			// Caching is used only when the combined size is above KEYSET_SIZE and set times ss is
			// below RESULTSET_SIZE_MAX; for example, sizes 10 and 20 give a product of 200.
			if (((set.size()+ss.size()+contextSet.size()) > XMdxLocal.KEYSET_SIZE)
					&& ((set.size()*ss.size()) < XMdxLocal.RESULTSET_SIZE_MAX))
			{
				useQueryCache = true;
				rs = getFromQueryCache(keyset);
				if (rs != null)
				{
					XQELogger logger = XQELog.getLogger(ServiceEnumeration.XQE, "XQE", "MDXEngine", LogLevel.TRACE);
					if (logger.isOn(LogLevel.TRACE))
						logger.log(LogLevel.TRACE, "QuerySet solved by cached resultSet containing "+rs.cellCount()+" cells.");
					return rs;
				}
			}
		}
                       
		Cube cube = (Cube) interpreterContext.getCube();
		// Picks whether duplicates are found by hierarchy or by whole dimension. Set takes
		// priority over ss, and both take priority over the context set.
		if (cube.multipleHierarchySupport())
		{
			if (set != null)
			{
				IHierarchy[] hiers = set.getHierarchies();
				
				// these "contextSets" might have duplicate hierarchies, just use the one in the set
				contextSet = (Set)contextSet.removeHierarchies(hiers, false);
				ss = (Set)((Set)ss).removeHierarchies(hiers, false);
			}
			
			if (ss != null && !ss.isEmpty())
			{
				IHierarchy[] hiers = ss.getHierarchies();
				
				// this "contextSet" might have duplicate hierarchies, just use the one in the set
				contextSet = (Set)contextSet.removeHierarchies(hiers, false);
				
			}
		}
		else
		{
			
			if (set != null)
			{
				IDimension[] dims = set.getDimensions();

				// these "contextSets" might have duplicate dimensions, just use the one in the set
				contextSet = (Set)contextSet.removeDimensions(dims, false);
				ss = (Set)((Set)ss).removeDimensions(dims, false);
				
			}
			
			if (ss != null && !ss.isEmpty())
			{
				IDimension[] dims = ss.getDimensions();

				// this "contextSet" might have duplicate dimensions, just use the one in the set
				contextSet = (Set)contextSet.removeDimensions(dims, false);
				
			}
		}
		
		if (set != null && !set.isEmpty())
		{
			// Each tuple of set is extended with the remaining context members, so the context
			// becomes part of the axis instead of the where clause.
			set = ((Set)set).crossjoin(contextSet);				
		}
		else
		{
			// With a null or empty set, the trimmed context set alone forms the axis.
			set = contextSet;
		}
		
		SelectQuery sq = interpreterContext.createSelectQuery();

		// the context is already part of the axes, so the where tuple is empty
		Tuple whereTuple = new Tuple(new IMember[0] );
		sq.setWhereTuple(whereTuple);

		ISet[] axes = new ISet[2];

		int axesSetCount = 0;

		// Empty sets take no axis, so the query has zero to two axes; if ss is empty, set lands on
		// axis 0.
		if (!ss.isEmpty())
		{
			axes[axesSetCount++] = ss;
		}

		if (!set.isEmpty())
		{
			axes[axesSetCount++] = set;
		}

		sq.setNumberOfAxes(axesSetCount);

		int axesIdx = 0;
		for (int i = 0; i < axes.length; i++)
		{
			if (axes[i] != null)
			{
				sq.setAxis(axesIdx++, axes[i]);

				if (this.nonEmpty)
				{
					sq.setNonEmptyAxis(i);
				}
			}
		}

		sq.setApplySecurity(this.applySecurity);

		sq.execute(interpreterContext);
		rs = sq.getResultSet();

		if (useQueryCache)
		{
			// Only small ResultSet instances are stored, and never while cells are being
			// pre-loaded or during the priming phase.
			if ((rs.size() < XMdxLocal.RESULTSET_SIZE_MAX) && (rs instanceof ResultSet) 
					&& (interpreterContext.getProvider().isInProcessOfPreCellLoading() == false) 
					&& (interpreterContext.inPrimingPhase() == false) )
			{
				putInQueryCache(keyset, rs);
			}
		}
		return rs;
	}

}
