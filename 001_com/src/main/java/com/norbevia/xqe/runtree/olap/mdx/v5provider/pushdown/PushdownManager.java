/*
 * Keeps the control state of function pushdowns for one query strategy: a stack of function
 * entries, each with its own parameter map, plus enabled, configure-only and finished flags. The
 * static helpers reach the manager through the InterpreterContext's query strategy, and
 * initializePushdownManager creates that strategy and links the two. Callers push a function with
 * addPushdownFunction before setParameter or getParameter, which work only on the top entry.
 * Execution and V5 query generation are forwarded to the strategy's adapter. Cancelling clears the
 * context's strategy and resets the strategy's manager.
 */
package com.norbevia.xqe.runtree.olap.mdx.v5provider.pushdown;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.metadata.ICube;
import com.norbevia.xqe.metadata.IMember;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.Block;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.IResultSet;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.InterpreterContext;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.InterpreterException;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.InterpreterRuntimeException;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.QueryStrategy;
import com.norbevia.xqe.runtree.olap.mdx.metadata.Level;
import com.norbevia.xqe.runtree.olap.mdx.metadata.Provider;
import com.norbevia.xqe.util.Pair;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
* Encapsulate the controlling states of function pushdowns.
*/
public class PushdownManager
{
	/**
	 * Key for the head/tail count, stored as a Double; getHeadTailCount reads the same key through
	 * the literal "count".
	 */
	public static final String PARAM_COUNT = "count";

	public static final String PARAM_CONTEXTS = "contexts";
	
	public static final String PARAM_COMPARISON_EXPRESSION = "comparisonExpression";


	public static final String PARAM_ORIGINAL_COMPARISON_EXPRESSION = "originalComparisonExpression";


	public static final String PARAM_BOOLEAN_OPERATOR = "booleanOperator";

	public static final String PARAM_DEFAULT_VALUE = "defaultValue";

	public static final String PARAM_FILTERNULLS= "filterNulls";
	
	/**
	 * Same key as the literal "nullHandling" that HeadTailPushdownUtility.configurePushdown uses
	 * to store the cell comparator.
	 */
	public static final String PARAM_CELLCOMPARATOR = "nullHandling";

	public static final String PARAM_SETSIZE = "setSize";
	
	public static final String PARAM_MEASURE_POS = "measurePos";

	public static final String PARAM_DATAITEM_NAME = "dataItemName";

	public static final String PARAM_PROJECTEDCOLSTODATAITEM = "projectedColumnsToDataItem";

	public static final String PARAM_IS_FETCHING_COMPLETE_TUPLE = "isFetchingCompleteTuple";

	/**
	 * Under this key HeadTailPushdownUtility reads a TreeMap from data item name to Ordering,
	 * which it uses to build the rank expression.
	 */
	public static final String PARAM_DATAITEMNAME_SORT = "dataItemNameWithSort";
		
	/**
	 * Each Pair holds a function name as first and a HashMap of its parameters as second. Popping
	 * never removes entries; it only moves mStackPointer.
	 */
	private final List<Pair> mPushdownFunctions = new ArrayList<Pair>();
	
	/**
	 * Index of the current top entry in mPushdownFunctions, where -1 means the stack is empty.
	 */
	private int mStackPointer = -1;

	/**
	 * Every delegation reaches the adapter through this strategy. isPushdownAborted also checks
	 * whether the strategy still holds a manager.
	 */
	private final QueryStrategy mQueryStrategy;
	
	/**
	 * isPushdownInProgress reports true only after this flag has been set, for example by
	 * setEnabled(true) at the end of configurePushdown.
	 */
	private boolean mEnabled = false;

	private boolean mConfigureOnly = false;

	private boolean mPushdownExecutionFinished = false;

	/**
	 * Asks the context's provider for a strategy for the context's cube, then gives it the query
	 * context as info data and the cube.
	 */
	public static QueryStrategy getNewQueryStrategyForPushdown(InterpreterContext interpreterContext)
	{
		ICube cube = interpreterContext.getCube();
		Provider p = interpreterContext.getProvider();
		QueryStrategy qs = p.getQueryStrategy(cube);
		qs.setInfoData(interpreterContext.getQueryContext());
		qs.setCube(cube);
		
		return qs;
	}
	
	/**
	 * With no strategy on the context, getPushdownManager returns null and isPushdownInProgress
	 * returns false for that context.
	 */
	public static void resetPushdownContext(InterpreterContext interpreterContext)
	{
		interpreterContext.setQueryStrategy(null);
	}

	/**
	 * True only when the context has a strategy in pushdown mode whose manager exists and is
	 * enabled.
	 */
	public static boolean isPushdownInProgress(InterpreterContext interpreterContext)
	{
		// If query strategy is not set yet, then pushdown is not in progress
		QueryStrategy queryStrategy = interpreterContext.getQueryStrategy();
		if (queryStrategy != null)
		{
			PushdownManager pm = queryStrategy.getPushdownManager();
			return queryStrategy.getPushDownMode() && (pm != null) && ((pm.isEnabled()));
		}
		
		return false;
	}

	/**
	 * When no manager can be reached this returns false, so an absent pushdown never reads as
	 * finished.
	 */
	public static boolean isPushdownExecutionFinished(InterpreterContext interpreterContext)
	{
		PushdownManager pm = getPushdownManager(interpreterContext);
		if (pm == null)
			return false;
		else
			return pm.isPushdownExecutionFinished();
	}

	/**
	 * If a manager already exists, it is returned only when nesting is allowed. Otherwise the
	 * reason is logged and null is returned, and configurePushdown then gives up.
	 */
	public static PushdownManager initializePushdownManager(InterpreterContext interpreterContext, boolean allowNesting)
	{
		PushdownManager pm = getPushdownManager(interpreterContext);
		if (pm != null)
			if (allowNesting)
				return pm;
			else
			{
				pm.getAdapter().logCancelExplanation("Nested pushdowns in the same context are not supported. Only the first pushdown will be executed.");
				return null;
			}
		
		QueryStrategy qs = getNewQueryStrategyForPushdown(interpreterContext);
		PushdownManager pushdownManager = new PushdownManager(qs);
		// Holds the pushdown context in the InterpreterContext.
		qs.setPushdownManager(pushdownManager);
		interpreterContext.setQueryStrategy(qs);
		
		pushdownManager.handleEnabledCubes(interpreterContext.getCube().getName());
		// The manager is read back through the context instead of returning pushdownManager, so
		// the result reflects a reset done by handleEnabledCubes.
		return getPushdownManager(interpreterContext);
	}

	public static PushdownManager getPushdownManager(InterpreterContext interpreterContext)
	{
		QueryStrategy qs = interpreterContext.getQueryStrategy();
		if (qs == null)
			return null;
		else
			return qs.getPushdownManager();
	}

	/**
	 * Returns false when the context has no manager. Otherwise the instance method applies, and it
	 * throws if functionName is not the top function.
	 */
	public static boolean isNullFilteringNeeded(InterpreterContext ic, String functionName)
	{
		PushdownManager pm = getPushdownManager(ic);
		return ( pm != null && pm.isNullFilteringNeeded(functionName) );
	}
		
	/**
	 * The constructor does not register the manager with the strategy; initializePushdownManager
	 * does that.
	 */
	public PushdownManager(QueryStrategy queryStrategy)
	{
		mQueryStrategy = queryStrategy;
	}

	public boolean executePushdown(Object setToFetch, IMember[] measuresMembers, IResultSet resultSet, Object blockStorage) throws InterpreterRuntimeException, InterpreterException
	{
		return getAdapter().executeImpl(mQueryStrategy,setToFetch,measuresMembers,resultSet,blockStorage);
	}

	public Block executePushdown(String xQueryName, String xpath, List<Level> expectedReturnTypes, InterpreterContext interpreterContext, boolean isForAddendumQuery) throws Exception
	{
		return getAdapter().executeImpl(xQueryName, xpath, expectedReturnTypes, interpreterContext, this, isForAddendumQuery);
	}

	public void generatePushdownV5Expression( List<IMember> measureSelections, PlanningEnvironment planEnv, IXQEQueryNode v5, IXQEQueryNode selection, IXQEQueryNode groupBody)
	{
		getAdapter().generatePushdownV5Expression( measureSelections, planEnv, v5, selection, groupBody, this);
	}

	/**
	 * Get parameter value for the given function.
	 * <p>Calling configurePushdown to store the parameters against the function name before calling this method.</p>
	 * @param functionName
	 * @param parameterName
	 * @return parameter value stored against the parameter name
	 */
	public Object getParameter(String functionName, String parameterName)
	{
		// Only the top entry is searched. The result is null for an empty stack or a parameter
		// that was never set. If functionName names any other function, even one lower on the
		// stack, XQERuntimeException is thrown.
		Pair topPushdownFunctionInfo = peekPushdownFunction();
		if (topPushdownFunctionInfo == null)
			return null;
		
		if (functionName.equals(topPushdownFunctionInfo.getFirst()))
		{
			Map<String, Object> parameters = (Map<String, Object>) topPushdownFunctionInfo.getSecond();
			return parameters.get(parameterName);
		}
		else
			throw new XQERuntimeException();			
	}

	/**
	 * Set parameter value for the given function.
	 * @param functionName
	 * @param parameterName
	 * @param parameterValue
	 */
	public void setParameter(String functionName, String parameterName, Object parameterValue)
	{
		
		// Unlike getParameter, an empty stack also throws here, so addPushdownFunction must run
		// first.
		Pair topPushdownFunctionInfo = peekPushdownFunction();
		if (topPushdownFunctionInfo == null || !functionName.equals(topPushdownFunctionInfo.getFirst()))
			throw new XQERuntimeException();

		Map<String, Object> parameters = (Map<String, Object>) topPushdownFunctionInfo.getSecond();
		parameters.put(parameterName, parameterValue);
	}

	/**
	 * Get the name of the pushdown function currently being re-written/executed in the context
	 * @return Name of the pushdown function
	 */
	public String getTopPushdownFunctionName()
	{
		Pair topPushdownFunctionInfo = peekPushdownFunction();
		if (topPushdownFunctionInfo != null)
			return (String) topPushdownFunctionInfo.getFirst();
		else
			return null;
	}

	/**
	 * Appends an entry with an empty parameter map and increments the pointer so that the new
	 * entry becomes the top.
	 */
	public void addPushdownFunction(String functionName)
	{
		Pair pushdownFunctionInfo = new Pair();
		pushdownFunctionInfo.setFirst(functionName);
		pushdownFunctionInfo.setSecond(new HashMap<String, Object>());
		mPushdownFunctions.add(pushdownFunctionInfo);
		mStackPointer++;
	}
		
	/**
	 * Returns the top entry but leaves it in the list, where resetPushdownFunctionStackPointer can
	 * reach it again; returns null when the stack is empty.
	 */
	public Pair popPushdownFunction()
	{
		if(mStackPointer < 0)
			return null;

		Pair pushdownFunctionInfo = mPushdownFunctions.get(mStackPointer);
		mStackPointer--;
		
		return pushdownFunctionInfo;
	}
	
	public Pair peekPushdownFunction()
	{
		if(mStackPointer < 0)
			return null;
		
		Pair pushdownFunctionInfo = mPushdownFunctions.get(mStackPointer);
		
		return pushdownFunctionInfo;
	}
	
	/**
	 * Points back at the last entry in the list, so entries popped earlier become visible again.
	 */
	public void resetPushdownFunctionStackPointer()
	{
		if (mPushdownFunctions.size() > 0)
			mStackPointer = mPushdownFunctions.size()-1;
		else
			mStackPointer = -1;
	}

	/**
	 * Like the other is-predicates, this compares only the top entry's name and is false on an
	 * empty stack, because the top name is then null.
	 */
	public boolean isTopCount()
	{
		String function = getTopPushdownFunctionName();
		return "TopCount".equals(function);
	}

	public boolean isTopSum()
	{
			String function = getTopPushdownFunctionName();
			return "TopSum".equals(function);

	}

	public boolean isBottomCount()
	{
		String function = getTopPushdownFunctionName();
		return "BottomCount".equals(function);
	}

	public boolean isHead()
	{
		String function = getTopPushdownFunctionName();
		return "Head".equals(function);
	}

	public boolean isTail()
	{
		String function = getTopPushdownFunctionName();
		return "Tail".equals(function);
	}

	public boolean isFilter()
	{
	String function = getTopPushdownFunctionName();
		return "Filter".equals(function);
	}

	public boolean isAggregate()
	{
		String function = getTopPushdownFunctionName();
		return "Aggregate".equals(function);
	}

	/**
	 * A missing or null filterNulls value counts as false; a functionName that is not on top
	 * throws through getParameter.
	 */
	public boolean isNullFilteringNeeded(String functionName)
	{
		Boolean filterNulls = (Boolean)getParameter(functionName, PushdownManager.PARAM_FILTERNULLS);
		return ( filterNulls!=null && filterNulls );
	}

	/**
	 * Overfetching is always allowed.
	 */
	public boolean isOverfetchingAllowed()
	{
		return true;
	}
	
	/**
	 * Cancel the pushdown when the adapter does not support multiple data queries.
	 */
	public void handleMultipleDataQueries()
	{
		IPushdownAdapter adapter = getAdapter();
		if (!adapter.isMultipleDataQueriesSupported(this))
		{
			adapter.logCancelExplanation("selections from multiple levels are unsupported for pushdown.");
			// Logs first, then detaches this manager from the strategy through
			// resetPushdownManager.
			resetQsPushdownManager();
		}
	}
	
	/**
	 * Cancel the pushdown when the adapter does not support parent-child hierarchies.
	 */
	public void handleParentChildHierarchies()
	{
		IPushdownAdapter adapter = getAdapter();
		if (!adapter.isParentChildHierarchiesSupported(this))
		{
			adapter.logCancelExplanation("parent-child hierarchies are unsupported for pushdown.");
			resetQsPushdownManager();
		}
	}
	
	public void handleEnabledCubes(String cubeName)
	{
		IPushdownAdapter adapter = getAdapter();
		if (!adapter.isCubeEnabledForPushdown(cubeName))
		{
			adapter.logCancelExplanation("pushdown not enabled for this cube.");
			resetQsPushdownManager();
		}
	}
	
	/**
	 * Clears both links: the context loses its strategy and the strategy's manager is reset. This
	 * object keeps its stack and flags.
	 */
	public void cancel(InterpreterContext ic, String reason)
	{
		getAdapter().logCancelExplanation(reason);
		resetPushdownContext(ic);
		
		// reset the pushdown manager associated with query strategy
		resetQsPushdownManager();
	}

	private IPushdownAdapter getAdapter()
	{
		return mQueryStrategy.getPushdownAdapter();
	}

	public void resetQsPushdownManager()
	{
		mQueryStrategy.resetPushdownManager();
	}

	public void logCancelExplanation(String cancelExplanation)
	{
		getAdapter().logCancelExplanation(cancelExplanation);
	}

	public boolean isEnabled()
	{
		return mEnabled;
	}

	public void setEnabled(boolean enabled)
	{
		mEnabled = enabled;
	}

	public boolean isPushdownAborted(InterpreterContext ic)
	{
		return (mQueryStrategy.getPushdownManager() == null);
	}

	public boolean isConfigureOnly()
	{
		return mConfigureOnly;		
	}
	
	public void setConfigureOnly(boolean value)
	{
		mConfigureOnly = value;
	}

	public boolean isPushdownExecutionFinished()
	{
		return mPushdownExecutionFinished;
	}

	public void setPushdownExecutionFinished(boolean value)
	{
		mPushdownExecutionFinished = value;
	}

	/**
	 * Clear all the parameters including the context for the given function.
	 * @param functionName
	 */
	public void clearParameter(String functionName)
	{
		// Follows the same top-only rule as setParameter, and replaces the whole parameter map
		// with a new empty one.
		Pair topPushdownFunctionInfo = peekPushdownFunction();
		if (topPushdownFunctionInfo == null || !functionName.equals(topPushdownFunctionInfo.getFirst()))
			throw new XQERuntimeException();

		topPushdownFunctionInfo.setSecond(new HashMap<String, Object>());
	}

	/**
	 * Scans the whole list, popped entries included, and multiplies the Long "AggregateSetSize" of
	 * every Aggregate entry after the first entry named function. For example, [Aggregate(3),
	 * TopCount, Aggregate(4), Aggregate(5)] with TopCount gives 1*4*5 = 20. A matching entry is
	 * never multiplied itself, because functionFound is set after that entry's check. If no entry
	 * matches, XQERuntimeException is thrown.
	 */
	public int getAggregateSetSize(String function)
	{
		int totalAggregateSetSize = 1;
		Pair peek = null;
		boolean functionFound = false;
		for (int i = 0; i < mPushdownFunctions.size(); i++)
		{
			peek = mPushdownFunctions.get(i);
			if(functionFound && peek.getFirst().equals("Aggregate"))
			{
				totalAggregateSetSize = totalAggregateSetSize * ((Long)((Map<String,Object>)peek.getSecond()).get("AggregateSetSize")).intValue();
			}
			
			if(peek.getFirst().equals(function))
				functionFound = true;
		}
		if(!functionFound)
		{
			throw new XQERuntimeException();
		}
		return totalAggregateSetSize;
	}

	/**
	 * Walks from the pointer down to the bottom and returns the smallest count among Head and Tail
	 * entries; it throws if there are none. Because configurePushdown stores Tail counts negated,
	 * [Tail(-3), Head(10)] yields min(-3, 10) = -3.
	 */
	public double getHeadTailCount()
	{
		Pair peek = null;
		String currentFunction = "";
		Double currentCount = null;
		Double lowestCount = null;

		for (int i = mStackPointer; i >= 0; i--)
		{
			peek = mPushdownFunctions.get(i);
			currentFunction = (String) peek.getFirst();
			
			if (currentFunction.equals("Head") || currentFunction.equals("Tail"))
			{
				currentCount = (Double)((Map<String,Object>)peek.getSecond()).get("count");
				
				if(lowestCount == null)
				{
					lowestCount = currentCount;
				}
				else
				{
					lowestCount = Math.min(currentCount.doubleValue(), lowestCount.doubleValue());
				}						
			}
		}
		
		if(lowestCount == null)
		{
			throw new XQERuntimeException();
		}

		return lowestCount.doubleValue();
	}

	/**
	 * Traverses through the stack of functions for the query being pushed down.
	 * If it finds a head or tail function only once, then it returns true.
	 * If there are more than one head/tail functions or no head/tail functions
	 * return false
	 */
	public boolean isHeadTailInPushdownContext()
	{
		int i = mStackPointer;

		Pair peek = null;
		String function = "";
		boolean headTailFound = false;
		
		// Only entries at or below the pointer are counted; popped entries above it are ignored.
		for (i = mStackPointer; i >= 0; i--)
		{
			peek = mPushdownFunctions.get(i);
			
			function = (String) peek.getFirst();
			
			if(function.equals("Head") || function.equals("Tail"))
			{
				if(headTailFound)
					return false;
				else
					headTailFound = true;
			}					
		}
		
		return headTailFound;		
	}

	/**
	 * The pushdown result may be cached only when every pushed down function is a Filter or an Aggregate.
	 */
	public boolean isPushdownResultCachable()
	{
		// query can be cached only if it contains filter and aggregate pushdown else not
		String[] cachableFunctionName =
				{"Filter","Aggregate"};
		
		// Scans the whole list, popped entries included, and compares names case-insensitively; an
		// empty list yields true.
		for(Pair aFunction : mPushdownFunctions)
		{
			boolean isCachable = false;
			for(int i=0;i<cachableFunctionName.length;i++)
			{
				if(((String)aFunction.getFirst()).equalsIgnoreCase(cachableFunctionName[i]))
				{
					isCachable = true;
					break;
				}
			}			
			if(!isCachable)
				return false;
		}

		return true;
	}
}
