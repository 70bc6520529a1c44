package com.norbevia.xqe.runtree.olap.mdx.v5provider.pushdown;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.XQENodeFactory;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.query.V5DetailFilter;
import com.norbevia.xqe.ast.v5.query.V5Query;
import com.norbevia.xqe.ast.v5.query.V5Selection;
import com.norbevia.xqe.ast.v5.result.V5GroupBody;
import com.norbevia.xqe.data.model.CapabilitiesKey;
import com.norbevia.xqe.data.values.NumericValue;
import com.norbevia.xqe.data.values.StringValue;
import com.norbevia.xqe.runtree.XNodeTypeEnum;
import com.norbevia.xqe.runtree.olap.mdx.MDXEngineException;
import com.norbevia.xqe.runtree.olap.mdx.XMdxExpression;
import com.norbevia.xqe.runtree.olap.mdx.functions.manager.ParameterFetcher;
import com.norbevia.xqe.runtree.olap.mdx.functions.manager.RuntreeParameterFetcher;
import com.norbevia.xqe.runtree.olap.mdx.functions.set.CellValueComparatorFactory;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.Block;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.InterpreterContext;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.InterpreterException;
import com.norbevia.xqe.util.UniqueNameGenerator;

import java.util.TreeMap;

public class HeadTailPushdownUtility
{
	private static final String  STR_SPACE = " ";

	private static final String STR_REQUIRED = "required";

	private static final String  STR_LESS_THAN_EQUAL = "<=";

	private static final String STR_RANK = "rank";

	private static final String  CLOSE_PARENTHESIS_STR = ")";

	private static final String OPEN_PARENTHESIS_STR = "(";

	private static final String  STR_TRUE = "true";

	private static final String  OPEN_SQUARE = "[";

	private static final int MAGIC_2 = 2;

	private static final String RANK_DATAITEM = "rank_";

	/**
	 * Ordering enum to specify Asc and Desc properties as constants
	 *
	 */
	public static enum Ordering
	{
		ASC, DESC;

		private static final String ORDER_ASC = "ASC";

		private static final String ORDER_DESC = "DESC";

		public String toString()
		{
			return (this == ASC) ? ORDER_ASC : ORDER_DESC;
		}

		/**
		 * The rank function does not take in the sort order directly.
		 * Rather the sort order is specified in the column string.
		 * Thus for a tail, the order of every column is reversed
		 * in order to rank the last rows first.
		 */
		Ordering opposite()
		{
			return (this == ASC) ? DESC : ASC;
		}

		/**
		 * Map sort order to constant for consistency
		 * @param order
		 */
		public static Ordering getOrder(String order)
		{
			if(order.equals("ascending"))
				return ASC;
			else if(order.equals("descending"))
				return DESC;

			return null;
		}
	}

	/**
	 *
	 * @param parameterFetcher - used to get context and count
	 * @param functionName - name of the head/tail function
	 * @throws InterpreterException
	 */
	public static boolean configurePushdown(ParameterFetcher parameterFetcher, String functionName) throws InterpreterException
	{
		if (!PushdownUtility.getPushdownEnabled(parameterFetcher.getInterpreterContext()))
			return false;
		
		// Only functions named exactly "Head" or ending in "Tail" may arrive with no parameters;
		// any other name without at least one parameter cannot be pushed down.
		if( !functionName.equals("Head") && !functionName.endsWith("Tail") )
		{
			if(parameterFetcher.getParameterCount() < 1)
				return false;
		}

		InterpreterContext ic = parameterFetcher.getInterpreterContext();
		// Nesting is refused here, so when this context already holds a manager this call logs a
		// cancel explanation and returns null instead of stacking a second head/tail.
		PushdownManager qsPushdownManager = PushdownManager.initializePushdownManager(ic, false);

		// can't pushdown this time!
		if (qsPushdownManager == null)
			return false;

		int numberOfParameters = parameterFetcher.getParameterCount();

		if (!PushdownUtility.evaluateContext(ic))
		{
			qsPushdownManager.cancel(ic, "context contains calculated members.");
			return false;
		}

		// Cannot pushdown when inline set is referenced by the count parameter
		if (!isNamedSetValidForPushdown((RuntreeParameterFetcher) parameterFetcher))
		{
			qsPushdownManager.cancel(ic, "InlineSet is referend by the count parameter. Cannot pushdown.");
			return false;
		}
			
		Object countVal = null;
		// With only one parameter there is no count expression, countVal stays null and the count
		// defaults to 1, as Head(set) and Tail(set) return a single tuple.
		if (numberOfParameters == MAGIC_2)
		{
			Block countParam = null;
			try
			{
				ic.getCalculationEngine().getNamedSets();
				// Any MDXEngineException raised while reading the count parameter is taken to mean
				// the count depends on the set being headed, so the pushdown is cancelled.
				countParam = (Block)parameterFetcher.getParameter(1);
			}
			catch (MDXEngineException e)
			{
				qsPushdownManager.cancel(ic, "Head count parameter depends on the head set expression.");
				return false;
			}
			countVal = countParam.first();
		}

		// A count of any other value type leaves this at 0.0, which later yields the filter "rank
		// <= 0.0".
		double count = 0.0;
		if (countVal instanceof NumericValue)
			count = ((NumericValue) countVal).getDouble();
		else if (countVal instanceof StringValue)
			count = ((StringValue) countVal).getDouble();
		else if (countVal == null)
			count = 1d;

		// The function must be pushed before isTail() and setParameter are called, since both read
		// the top of the manager's function stack and setParameter throws if the name is not on
		// top.
		qsPushdownManager.addPushdownFunction(functionName);
		
		// Tail counts are stored negated, so Tail(set, 3) records -3.0; getHeadTailCount takes the
		// minimum across all head/tail entries and relies on this sign.
		if (qsPushdownManager.isTail())
			count = -count;
			
		qsPushdownManager.setParameter(functionName, "count", count);
		
		qsPushdownManager.setParameter(functionName, "nullHandling", 
				CellValueComparatorFactory.getComparator(ic, false));
		
		//TODO: check if we can hold off the pushdown status decision to the end of the aggregate function
		qsPushdownManager.setEnabled(true);

		return true;
	}

	/**
	 * Add the pushdownexpression to the query and mark it as post auto aggregated so that it operates on the aggregated details.
	 * Create corresponding rank request item to the details query.
	 * The rank request item uses the sort information in the query to generate the ranking expression.
	 *
	 * If the function is head/tail we expect that there are no nested head/tail functions in the tree
	 */
	public static void generateRankExpression(CapabilitiesKey key,V5Query v5, V5GroupBody groupBody ,XQENodeFactory factory, PushdownManager qsPushdownManager)
	{
		// The unboxing assumes configurePushdown stored a Double count for the top function; a
		// missing count makes this throw NullPointerException.
		double pushdownCount = (Double)qsPushdownManager.getParameter(qsPushdownManager.getTopPushdownFunctionName(), PushdownManager.PARAM_COUNT);

		// Add the rank item to the selection
		V5Selection selection = (V5Selection) v5.getFirstChildByType(V5NodeTypeEnum.SELECTION);
		addRankDataItem(factory, selection, groupBody, qsPushdownManager);
		 
		// Add the detailfilter
		V5DetailFilter detailFilter = (V5DetailFilter) factory.createNode(V5NodeTypeEnum.DETAILFILTER);
    	// The filter must run after auto aggregation so that ranks are taken over aggregated
    	// detail rows rather than raw rows.
    	detailFilter.setPostAutoAggregation(true);
    	detailFilter.setStringPropertyValue("use", STR_REQUIRED);
		v5.addChild(detailFilter);

		// add the filter expression to the detailfilter
		IXQEQueryNode filterExpression = factory.createNode(V5NodeTypeEnum.FILTEREXPRESSION);

		// rank <= head/tail count
		String filterExpressionString = new StringBuilder(UniqueNameGenerator.createUniqueName(RANK_DATAITEM))
			.append(STR_SPACE)
			.append(STR_LESS_THAN_EQUAL)
			.append(STR_SPACE)
			.append(Math.abs(pushdownCount))
			.toString();
				
		filterExpression.setPropertyValue("expression", filterExpressionString);
		detailFilter.addChild(filterExpression);

		detailFilter.setOriginalExpression(filterExpressionString);
	}

	private static void addRankDataItem(XQENodeFactory factory, V5Selection selection , V5GroupBody groupBody, PushdownManager qsPushdownManager )
	{
		IXQEQueryNode rankDataItem = factory.createNode(V5NodeTypeEnum.DATAITEM); 
	    rankDataItem.setPropertyValue("name", RANK_DATAITEM);
		selection.addChild(rankDataItem);

		// Add the rank expression to the dataitem
		String rankString = "";
		IXQEQueryNode OlapExpressionNode = factory.createNode(V5NodeTypeEnum.EXPRESSION);
		
		//use dataitemwithorder construct to get the ranks from the dataitems
		if(qsPushdownManager != null)
		{
			TreeMap<String,Ordering> dataItemsOrder = (TreeMap<String, Ordering>) qsPushdownManager.getParameter(qsPushdownManager.getTopPushdownFunctionName(), PushdownManager.PARAM_DATAITEMNAME_SORT);
			if(dataItemsOrder != null)
				rankString = createRankSelection(dataItemsOrder,qsPushdownManager.isTail());
		}
		
		StringBuilder rankExpression = new StringBuilder(STR_RANK).append(OPEN_PARENTHESIS_STR).append(rankString).append(CLOSE_PARENTHESIS_STR);
		OlapExpressionNode.setPropertyValue("expression", rankExpression.toString());
		rankDataItem.addChild(OlapExpressionNode);
		
		IXQEQueryNode DataItemReferenceNode = factory.createNode(V5NodeTypeEnum.DATAITEMREF);
		DataItemReferenceNode.setPropertyValue("refDataItem",RANK_DATAITEM);
		groupBody.addChild(DataItemReferenceNode);

	}
	/**
	 * Builds the ranking column list in TreeMap key order, e.g. {a=ASC, b=DESC} gives "[a] ASC,
	 * [b] DESC"; for a tail every order is flipped to "[a] DESC, [b] ASC" so the last rows rank
	 * first.
	 */
	private static String createRankSelection(TreeMap<String, Ordering> dataItemsOrder, boolean isTail)
	{
		Ordering order;
		StringBuilder sb = new StringBuilder();
			for(String colString : dataItemsOrder.keySet())
			{
				order = dataItemsOrder.get(colString);
				if(isTail)
					order = order.opposite() ;	
				sb.append(OPEN_SQUARE).append(colString).append("] ").append(order.toString()).append(", ");
			}
			// Drops the trailing ", "; an empty map would make this delete with a negative start
			// and throw.
			sb.delete(sb.length() - 2, sb.length());
		return sb.toString();
	}

	/**
	 * Returns true when the set argument is not an inline set; otherwise pushdown is allowed only
	 * when the count argument is missing or is an inline identifier.
	 */
	private static boolean isNamedSetValidForPushdown(RuntreeParameterFetcher parameterFetcher)
	{
		IXQEQueryNode fctNode = parameterFetcher.getFunctionNode();
		IXQEQueryNode expressionList = fctNode.getFirstChildByType(XNodeTypeEnum.XMDXEXPRESSIONLIST);

		//If the set expression is not an inline set, return true
		IXQEQueryNode[] expressions = expressionList.getChildrenOfType(XNodeTypeEnum.XMDXEXPRESSION);
    
		XMdxExpression expressionSet = (XMdxExpression)expressions[0];
		if (!expressionSet.isInlineSet())
			return true;
		
		if (expressions.length < MAGIC_2)
			return true;

		XMdxExpression expressionCount = (XMdxExpression)expressions[1];
		return expressionCount.isInlineIdentifier(parameterFetcher.getInterpreterContext().getXDataContext()); 
		
	}

}
