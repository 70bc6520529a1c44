package com.norbevia.xqe.metrics;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.query.engine.IExecutionEnvironment;
import com.norbevia.xqe.query.engine.QueryEngineLoggingUtils;
import com.norbevia.xqe.rsapi.IRSAPIDataset;
import com.norbevia.xqe.runtree.XNode;
import com.norbevia.xqe.runtree.XNodeTypeEnum;
import com.norbevia.xqe.runtree.XTabularIterator;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.util.SingletonHelper;

/**
 * Singleton that connects profiled iterators to the current IteratorProfilingContext and folds
 * their timings into the query tree before dumping.
 */
public final class IteratorProfilingManager {

	private static SingletonHelper<IteratorProfilingManager> singletonHelper =  new SingletonHelper<IteratorProfilingManager>()
	{
		// Creates the instance
		protected IteratorProfilingManager newInstance()
		{		
			return new IteratorProfilingManager();
		}
		
		protected void releaseImpl(IteratorProfilingManager theInstance)
		{
			
		}
		
		protected void initializeImpl(IteratorProfilingManager theInstance)
		{
			
		}
		
	};
	
	/**
	 * Access method for the singleton.
	 * @return IteratorProfilingManager - the shared instance
	 */
	static public IteratorProfilingManager getInstance() 
	{
		return singletonHelper.getInstance();
	}

	/**
	 * Just empty construtor
	 */
	private IteratorProfilingManager() {
	}

    /**
     * Enters a new IteratorProfilingContext if profiling is enabled for the trace.
     */
	public boolean registerProfiler(XQETrace trace) {
	    if (!QueryEngineLoggingUtils.isProfilingEnabled(trace)) {
	        return false;
	    }         
		IteratorProfilingContext.enter();
		return true;
	}

    /**
     * Exits the current IteratorProfilingContext, if any.
     */
	public void unregisterProfiler() {
	    IteratorProfilingContext ctx = IteratorProfilingContext.get();
	    if(ctx != null){
	        ctx.exit();
	    }
	} 
	
	/**
	 * Returns true if profiling is enabled. Use this method to see whether profiling
	 * is enabled and that IteratorProfiling context exists. 
	 * 
	 * @return - true if profiling is enabled and that IteratorProfiling context exists
	 */
	public boolean isProfilingEnabled() {
		IteratorProfilingContext ctx = IteratorProfilingContext.get();
		return (ctx != null);
	}
			
	/**
	 * Registers the iterator with the current profiling context.
	 */
	public boolean register(IProfiledIterator it) {
	    if (!isProfilingEnabled()) {
	        return false;
	    } 
		// The context is fetched again and null-checked because isProfilingEnabled does not hand
		// back the context it looked up.
		IteratorProfilingContext p = IteratorProfilingContext
				.get();
		if (p == null) {
			return false;
		}
		p.addProfileObject(new ProfileObject(it));
		return true;
	}

	/**
	 * Stores the profile into the dataset and dumps it.
	 * @param root
	 * @param env
	 */
    public void logProfiling(IRSAPIDataset root, IExecutionEnvironment env) {
        if(isProfilingEnabled()) {
            if (root == null) {
            	return;
            }
            // skip datasets that have descendants of category 501137
            if (root.getDescendantsOfCategory(XNodeTypeEnum.XMDXLOCALNODE, false).size() != 0) {
            	return;
            }
            // Timing must be merged into the nodes before the dump, otherwise the log shows only
            // each node's own totals.
            addTimingInfo(root);
            QueryEngineLoggingUtils.dumpProfilingLog(env, root);
        }
    }

	/**
	 * 
	 * @param root
	 * @param env
	 */
	public void logProfiling(IXQEQueryNode root, IExecutionEnvironment env) {
		if (!isProfilingEnabled()) {
			return;
		}
		addTimingInfo(root);
		QueryEngineLoggingUtils.dumpProfilingLog(env, root);
	}

	/**
	 * 
	 * @param root
	 * @param trace
	 */
	public void logProfiling(IXQEQueryNode root, XQETrace trace) {
	    if (!isProfilingEnabled()) {
	        return;
	    } 
        addTimingInfo(root);
	    root.dump(trace);
	}
	

	/**
	 * This method collects profiling information from registered iterators that were
	 * connected to the logical iterator represented by the root argument, i.e. XNode.
	 * It also accumulates information for all XNodes of the subtree underneath
	 * the root XNode.
	 * 
	 * @param root
	 */
	private void addTimingInfo(IXQEQueryNode root)
	{
	    IteratorProfilingContext context = IteratorProfilingContext.get();
        
        if (context == null) {
            return;
        }
	    
        if (root instanceof XNode){
            XNode xNode = (XNode)root;
            ProfileObject[] profileObjects = context.getProfileObjects(xNode.getId());
            
            // Starts from the node's current totals, so calling this twice on one tree adds the
            // iterator times a second time.
            long totalElapsedTime = xNode.getTotalElapsedTime();
            long totalCPUTime  = xNode.getTotalCPUTime();
            long nRows = 0;
            for (int j = 0; j < profileObjects.length; ++j){
                Object o = profileObjects[j].getData();
                if (o instanceof IProfiledIterator){
                    totalElapsedTime += ((IProfiledIterator)o).getTotalElapsedTime();
                    totalCPUTime += ((IProfiledIterator)o).getTotalCPUTime();
                    if(o instanceof XTabularIterator) {
                        nRows += ((XTabularIterator)o).getRowCount();
                    }
                }
            }
            // Nodes whose summed elapsed time stays at zero are left untouched, including their
            // CPU time and row count.
            if (totalElapsedTime > 0){
                xNode.setTotalElapsedTime(totalElapsedTime);
                xNode.setTotalCPUTime(totalCPUTime);
                // The row count is set only from XTabularIterator instances and only when
                // positive, so an existing count is not overwritten with zero.
                if (nRows > 0) {
                    xNode.setRowCount(nRows);
                }
            }
            for (IXQEQueryNode child: root.getChildren()){
                addTimingInfo(child);
            }
        }
	}
}
