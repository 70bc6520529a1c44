/*
 * Wraps a function's evaluation with the MDX expression cache, with subclasses supplying
 * executeImpl. execute first processes named parameters throughout the function node's subtree,
 * then asks ExpressionCacheManager for results. A full hit returns the cached block directly. A
 * partial hit pushes a partial context of only the unresolved tuples, evaluates, then pops it and
 * merges cached and fresh cells, while a miss evaluates over the whole context. Freshly evaluated
 * blocks are stored back with their calculation time, and each evaluated call is logged when TRACE
 * is on.
 */
package com.norbevia.xqe.runtree.olap.mdx.functions.manager;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.XQEBaseQueryNode;
import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.resultset.interfaces.ISet;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.olap.mdx.XMdxElement;
import com.norbevia.xqe.runtree.olap.mdx.XMdxNode;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.Block;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.BlockIterator;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.InterpreterContext;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.InterpreterException;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.Set;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.Tuple;
import com.norbevia.xqe.runtree.olap.mdx.storage.ExpressionCacheManager;
import com.norbevia.xqe.runtree.olap.mdx.storage.ExpressionCacheResult;
import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.trace.XQELog;
import com.norbevia.xqe.trace.XQELogger;

/**
 * Implementation  of the expression cache. To make a particular function implementation cacheable,
 * extend this class and implement Object executeImpl(Object subject, ParameterFetcher parameterFetcher) 
 * method instead of Object execute(Object subject, ParameterFetcher parameterFetcher) 
 * 
 */
public abstract class CacheableFunction implements Function {

    private static final String NEW_LINE = "\n";
	/**
	 * Dedicated logger for expression cache activity; log builds its message only when TRACE is
	 * on.
	 */
	private static XQELogger expCacheLogger = XQELog.getLogger(ServiceEnumeration.XQE, "XQE", "MDXEngine.ExpressionCache", LogLevel.TRACE);


    @Override
    public Object execute(Object subject, ParameterFetcher parameterFetcher) throws InterpreterException {
		
		Block resultsBlock;

		InterpreterContext interpreterContext = parameterFetcher.getInterpreterContext();
		XQEBaseQueryNode functNode = (XQEBaseQueryNode)((RuntreeParameterFetcher)parameterFetcher).getFunctionNode();

	    // Runs before the cache lookup, so parameters anywhere under the function node are
	    // processed against the current data context first.
	    processParameters(functNode, interpreterContext.getXDataContext());
	
		ExpressionCacheResult cachedResults = ExpressionCacheManager.get(functNode, this.getName(), interpreterContext);
		if (cachedResults != null) {
			Set unresolvedContext = (Set)cachedResults.getUnresolvedContext();
			// A null unresolved context means every requested tuple was cached, so executeImpl is
			// not called at all.
			if (unresolvedContext == null) {
				// required context fully cached
				log(interpreterContext.getContextSet(), cachedResults);
				return cachedResults.getBlock();
			} else {
				// required context partially cached, cachedResults set to the unresolved context so we evaluate only missing parts of the tree
				interpreterContext.pushPartialContext(cachedResults.getBlock(), unresolvedContext);
			}
		}
		// The node is registered as cacheable only while executeImpl runs and is removed right
		// after.
		interpreterContext.addCacheableNode((XMdxNode)functNode);
		// Wall-clock milliseconds of executeImpl alone; this is handed to the cache along with the
		// block.
		long calcStart = System.currentTimeMillis();
		Block evalResultsBlock = (Block)executeImpl(subject, parameterFetcher);  // evaluate the function
		long calcTime = System.currentTimeMillis() - calcStart;
		
		interpreterContext.removeCacheableNode((XMdxNode)functNode);
		// The block is cached as evaluated, before it is moved back to the cached context and
		// merged.
		ExpressionCacheManager.put(functNode, evalResultsBlock, interpreterContext, calcTime);
		
		resultsBlock = evalResultsBlock;
		
		if (cachedResults != null) {
			Block cachedResultsBlock = cachedResults.getBlock();
			// Re-maps the fresh block onto the cached block's context using the cache's empty
			// ordinals. The partial context pushed earlier is then popped so the context stack
			// returns to its prior state.
			evalResultsBlock.changeToPreviousContext(cachedResultsBlock, cachedResults.getEmptyOrdinals(), false);
			interpreterContext.popContext();	
			// join the evaluated and cached parts
			Block[] blocksToCombine = { cachedResultsBlock, evalResultsBlock };
			resultsBlock = new Block(interpreterContext, blocksToCombine);
			
			// Put results in resultsBlock
			BlockIterator blockIter = new BlockIterator(blocksToCombine);
			// At each position the cached cell (index 0) wins, and the fresh cell (index 1) is
			// used only where the cached one is null. For example, cached [5, null, 7] and fresh
			// [null, 3, null] combine to [5, 3, 7].
			while (blockIter.hasNext()) {
				Object[] blockObj = (Object[])blockIter.next();
				if (blockObj[0] != null){
					resultsBlock.add(blockIter, blockObj[0]);
				} else {
					resultsBlock.add(blockIter, blockObj[1]);
				}
			}
		}
		// Logged against the full requested context, using the cache result fetched before
		// evaluation.
		log(interpreterContext.getContextSet(), cachedResults);
		
		return resultsBlock;
	}

	public abstract Object executeImpl(Object subject, ParameterFetcher parameterFetcher) throws InterpreterException;

    /**
     * Recurses depth-first through every node. Only XMdxElement nodes carrying a parameterName
     * property are processed; others are just descended.
     */
    private void processParameters(IXQEQueryNode parentNode, XDataContext dataContext) {
		String parameterName = (String)parentNode.getPropertyValue("parameterName");
		if (parameterName != null && parentNode instanceof XMdxElement) {
			((XMdxElement)parentNode).processParameter(dataContext, parameterName);
		}
    	
    	IXQEQueryNode[] childNodes = parentNode.getChildren();
        for (int i = 0; i < childNodes.length; i++)
        {
            IXQEQueryNode childNode = childNodes[i];
            processParameters(childNode, dataContext);
        }
    }	

    /**
     * Logs execution details for cacheable functions. Can be used for debugging purposes 
     * 
     * 
     * @param requestedSet the set that represents the requested context when the function was executed
     * @param cachedResults ExpressionCacheResult object that was returned by the ExpressionCacheManager after calling get()
     */
    private void log(ISet requestedSet, ExpressionCacheResult cachedResults)
    {
        
        if (expCacheLogger.isOn(LogLevel.TRACE)) {
            // A full hit counts every requested tuple as cached, and no cache result counts all as
            // not cached. A partial hit counts requested minus unresolved as cached, so 100
            // requested with 30 unresolved gives 70 cached and 30 not cached.
            long requestedTupleCount = requestedSet.size();
            long cachedTuplesCount = 0;
            long notCachedTuplesCount = requestedTupleCount;
            ISet notCachedTuples = requestedSet;
            
            if(cachedResults != null) {
                if(cachedResults.getUnresolvedContext() == null) {
                    cachedTuplesCount = requestedTupleCount;
                    // An empty set is used so the message lists no uncached tuples.
                    notCachedTuples = new Set(new Tuple[0]);
                    notCachedTuplesCount = 0;
                } else {
                    cachedTuplesCount = requestedTupleCount - cachedResults.getUnresolvedContext().size();
                    notCachedTuples = cachedResults.getUnresolvedContext();
                    notCachedTuplesCount = notCachedTuples.size();
                }
            }
    
            expCacheLogger.log(
                    LogLevel.TRACE,
                    String.format(
                        NEW_LINE +
                        "Expression cache" + NEW_LINE +
                        "Function: " + getName() + NEW_LINE +
                        "Requested context tuples: %d" + NEW_LINE +
                        "%s" + NEW_LINE +
                        "Context tuples found in expression cache: %d" + NEW_LINE +
                        "Context tuples not found in expression cache: %d" + NEW_LINE +
                        "%s" + NEW_LINE,
                        requestedTupleCount,
                        requestedSet.toString(),
                        cachedTuplesCount,
                        notCachedTuplesCount,
                        notCachedTuples.toString()));
        }
    }
}
