/*
 * Base for result sets created by a data provider. Each instance gets its own resource tracker,
 * nests it under the provider's tracker and registers itself there with the creating thread's
 * stack trace. releaseImpl undoes these steps. Caching is off by default and cache hints are
 * ignored unless a subclass overrides them.
 */
package com.norbevia.xqe.data.providers;

import com.norbevia.xqe.cache.ICaching;
import com.norbevia.xqe.query.engine.TransformationEngine;
import com.norbevia.xqe.resultsets.md.CacheHints;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.XResultSetBase;
import com.norbevia.xqe.util.LinkedStack;
import com.norbevia.xqe.util.resource.ReleasableResourceTracker;

import java.util.Locale;

public abstract class ProviderResultSetBase extends XResultSetBase implements ICaching {

	private final Locale mFormatLocale;

	/**
	 * @param provider not null
	 * @param nodeID act node id
	 */
	public ProviderResultSetBase(DataProviderBase provider,
			XDataContext xDataContext, Locale formatLocale, Integer nodeID) {
		super(xDataContext, nodeID, new ReleasableResourceTracker());
		// Java requires the super call first, so the provider check runs only after the base class
		// is built with the new tracker.
		if (null==provider) {
			throw new IllegalArgumentException("provider was null");
		}
		
		mFormatLocale = formatLocale;
		
		ReleasableResourceTracker tracker = getResourceTracker();
		ReleasableResourceTracker parentTracker = provider.getResourceTracker();
		parentTracker.addNestedTracker(tracker);
		
		// The stack trace records where this result set was created.
		tracker.addInstance(this, Thread.currentThread().getStackTrace());
	}
	
	/**
	 * Falls back to DUMMY_NODEID when the context is null or has no node id. It is static because
	 * it runs in this(...) before the instance exists.
	 */
	private static Integer getNodeID(XDataContext xDataContext) {
		Integer nodeID = null;
		if (null!=xDataContext) {
			nodeID = xDataContext.getNodeId();
		}
		if (null==nodeID) {
			nodeID = TransformationEngine.DUMMY_NODEID;
		}
		return nodeID;
	}
	/**
	 * @param provider not null
	 */
	public ProviderResultSetBase(DataProviderBase provider,
			XDataContext xDataContext, Locale formatLocale) {
		this(provider, xDataContext, formatLocale, getNodeID(xDataContext));
	}

	public final Locale getFormatLocale() { return mFormatLocale; }
	
	@Override
	protected void releaseImpl() {
		// Undoes the constructor in reverse order: unregister this instance, report and clean up
		// the tracker, then detach it from the provider's tracker.
		ReleasableResourceTracker tracker = getResourceTracker();
		tracker.removeInstance(this);
		tracker.reportAndCleanup(true);
		tracker.removeFromNestingTracker();
	}
	
	/* (non-Javadoc)
	 * @see com.norbevia.xqe.cache.ICaching#isCaching()
	 */
	@Override
	public boolean isCaching() { return false; }

	public void optimizeCache(LinkedStack<CacheHints> hints) { }
}
