package com.norbevia.xqe.transformation.v5tocogsql.prePlan;

import com.norbevia.xqe.ast.macro.MacroExpander;
import com.norbevia.xqe.ast.rqp.RQPPrePlan;
import com.norbevia.xqe.metadata.IEmbeddedFilter;
import com.norbevia.xqe.metadata.IMetadata;
import com.norbevia.xqe.query.engine.IPlanningEnvironment;
import com.norbevia.xqe.runtree.olap.mdx.metadata.metadatacache.CubeContextManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public final class PrePlanResult {

	/**
	 * UNINITIALIZED becomes PLANNING_INPROGRESS for one caller; that caller then ends in CACHED or
	 * INVALID. NOT_REUSABLE is only returned, never stored.
	 */
	public enum PrePlanResultState {
	    PREPLAN_STATE_INVALID,
	    PREPLAN_STATE_UNINITIALIZED,
	    PREPLAN_STATE_PLANNING_INPROGRESS,
	    PREPLAN_STATE_CACHED,
	    PREPLAN_STATE_NOT_REUSABLE};
	private volatile PrePlanResultState state = PrePlanResultState.PREPLAN_STATE_UNINITIALIZED;
	private final HashMap<String, SetOfTables> result = new HashMap<String, SetOfTables>();
	private final List<IMetadata> joins = new ArrayList<IMetadata>();
	private boolean bridgeQuery = false;
	/**
	 * Created when planning starts and released once by endCaching; other callers block on it.
	 */
	private volatile CountDownLatch gate = null;
	private Map<String,Boolean> objs = null;
	private Set<String> dims = null;
	private HashMap<String,List<IEmbeddedFilter>> dimEmbeddedFilterMap = new HashMap<String,List<IEmbeddedFilter>>();
	private TreeMap<String,String> macroMap;
	List<IEmbeddedFilter> embeddedFilters;

	/**
	 * Attempts to start caching the preplan query. If another caller is already planning,
	 * this waits up to four minutes for it to finish.
	 * @param planEnv
	 * @param requiredTables
	 * @param requiredDims
	 * @return PrePlanResultState returns the state of caching result. PREPLAN_STATE_PLANNING_INPROGRESS
	 * means this caller started the caching and must run the cogsql preplanning query.
	 * PREPLAN_STATE_INVALID or PREPLAN_STATE_NOT_REUSABLE mean the cached result cannot be used
	 * and the cogsql preplanning query must be executed by the calling process.
	 * PREPLAN_STATE_CACHED means the cached preplanning output can be used.
     */ 
	public PrePlanResultState startCaching(IPlanningEnvironment planEnv, Map<String,Boolean> requiredTables, Set<String> requiredDims)
	{
		// Terminal states are read without locking; the volatile state makes this fast path see
		// the latest value.
		if ((state == PrePlanResultState.PREPLAN_STATE_CACHED) ||
				(state == PrePlanResultState.PREPLAN_STATE_INVALID))
		{
			return state;
		}
		
		boolean good;
		
		synchronized(this)
		{
			// Checked under the lock so exactly one caller becomes the planner.
			if (state == PrePlanResultState.PREPLAN_STATE_UNINITIALIZED)
			{
				state = PrePlanResultState.PREPLAN_STATE_PLANNING_INPROGRESS;
				gate = new CountDownLatch(1);
				objs = requiredTables;
				dims = requiredDims;
				// Snapshot of macros resolved so far; saveMacrosResolvedDuringPreplanning later
				// keeps only those added after it.
				macroMap = (TreeMap<String, String>) (planEnv.getRequestEnvironment().getResolvedMacros()).clone();
				return state;
			}
		}
		
		if (state == PrePlanResultState.PREPLAN_STATE_PLANNING_INPROGRESS)
		{
			good = false;
			try
			{
				// On timeout or interrupt the entry is marked INVALID for every later caller, not
				// only this one.
				good = gate.await(4, TimeUnit.MINUTES);
			}
			catch (InterruptedException e)
			{
				good = false;
			}
			if (good)
			{
				// A cached result still needs the macros resolved during preplanning to give the
				// same values for this request.
				if (state == PrePlanResultState.PREPLAN_STATE_CACHED)
				{
					if (!MacroExpander.macrosResolveToSameValues(getMacros(), planEnv))
					{
						CubeContextManager.getCubeContextManager().incrementPreplanCacheMisses();
						return PrePlanResultState.PREPLAN_STATE_NOT_REUSABLE;
					}
					CubeContextManager.getCubeContextManager().incrementPreplanCacheHits();
				}
			}
			else
			{
				synchronized(this)
				{
					state = PrePlanResultState.PREPLAN_STATE_INVALID;
					return state;
				}
			}
		}
		return state;
	}

	public void endCaching(IPlanningEnvironment environment, RQPPrePlan prePlan)
	{
	    List<String> promts = PrePlanUtilities.getInvolvedPrompts(prePlan);
	    // Prompts make the preplan depend on request values, so the result is never cached and
	    // waiters are released.
	    if (!promts.isEmpty())
        {
		// bad news, this is not a static query.
		synchronized(this)
		{
			state = PrePlanResultState.PREPLAN_STATE_INVALID;
			// Waiters that see INVALID after await fall through and run their own preplanning.
			gate.countDown();
		}
		}
	    else
	    	{
		bridgeQuery = PrePlanUtilities.isBridgeQuery (prePlan);
		joins.addAll (PrePlanUtilities.getAllJoins (prePlan)) ;
		embeddedFilters = PrePlanUtilities.getInvolvedEmbeddedFilters(prePlan);
		List<String> originalMetadataIdentifiers = new ArrayList<String>();
		for (Map.Entry<String, Boolean> entry: objs.entrySet())
        {
		    // The list is reused with exactly one identifier each time, so each object gets its
		    // own set of tables.
		    originalMetadataIdentifiers.clear();
            originalMetadataIdentifiers.add (entry.getKey()) ;
		    result.put (entry.getKey(), PrePlanUtilities.getInvolvedTablesFromOriginalIdentifiers (prePlan, originalMetadataIdentifiers, entry.getValue()));
        }
		saveMacrosResolvedDuringPreplanning (environment);
		for (String dim : dims)
		{
			dimEmbeddedFilterMap.put(dim,  PrePlanUtilities.getInvolvedEmbeddedFiltersByDimension(prePlan, dim));
		}
		// move the state to cached and release the waiting threads.
		synchronized(this)
		{
			state = PrePlanResultState.PREPLAN_STATE_CACHED;
			gate.countDown();
		}
	    }
	}

	/**
	 * Preplanning might trigger macro resolution. Keep only the macros that were
	 * resolved after caching started.
	 * @param environment
	 */
	public void saveMacrosResolvedDuringPreplanning(IPlanningEnvironment environment)
    {
        final TreeMap<String,String> allMacros = 
            environment.getRequestEnvironment().getResolvedMacros();
        final TreeMap<String,String> addedMacros = new TreeMap<String,String>();
        
        // Keys present at the start are dropped even if their values changed; only new keys are
        // kept.
        for (Map.Entry<String,String> entry : allMacros.entrySet())
        {
            if (!macroMap.containsKey(entry.getKey()))
            {
                addedMacros.put( entry.getKey(), entry.getValue());   
            }            
        }
        macroMap = addedMacros;
    }
	public SetOfTables getInvolvedTablesFromOriginalIdentifiers(List<String> originalMetadataIdentifiers)
	{
		SetOfTables r = new SetOfTables();
		for ( String name : originalMetadataIdentifiers)
		{
			SetOfTables tb = result.get (name);
			// Unknown names add nothing, so an empty or unmatched list yields an empty set.
			if (tb != null) r.append(tb);
		}
		return r;
	}

	public List<IEmbeddedFilter> getInvolvedEmbeddedFiltersByDimension(String originalMetadataIdentifiers)
	{
		if (dimEmbeddedFilterMap.containsKey(originalMetadataIdentifiers))
		{
			return dimEmbeddedFilterMap.get(originalMetadataIdentifiers);
		}
		else
		{
			return Collections.emptyList();
		}
	}
	public List<IEmbeddedFilter> getInvolvedEmbeddedFilters()
	{
		return embeddedFilters;
	}
	public void getAllJoins(List<IMetadata> allJoins)
	{
		allJoins.addAll(joins);
	}
	public PrePlanResultState getState()
	{
		return state;
	}
	/*
	 * The macro map is set when caching starts with the macros resolved to that point.
	 * After preplanning is done it is replaced by the macros resolved during preplanning.
	 */
	public TreeMap<String, String> getMacros()
	{
		return macroMap;
	}
	public boolean isBridgeQuery()
	{
		return bridgeQuery;
	}
}
