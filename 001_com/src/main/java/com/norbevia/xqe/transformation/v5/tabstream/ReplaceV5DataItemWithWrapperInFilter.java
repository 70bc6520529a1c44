/*
 * Replaces data item references inside detail and summary filter expressions with their wrappers,
 * for filters that carry a 'wrapTo' property. PushSummaryFilterToListQuery, which runs in the pass
 * before, sets that property to 'none' on OLAP summary filters.
 */
package com.norbevia.xqe.transformation.v5.tabstream;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.query.V5Query;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;

/**
 *         Substitute V5DataItem in filter with Wrappers (Summary Expr).
 *         
 */
public final class ReplaceV5DataItemWithWrapperInFilter extends Transformation
{
	/**
	 * Runs on detail and summary filter nodes in pass 11, one pass after the summary filter push.
	 */
	public ReplaceV5DataItemWithWrapperInFilter()
	{
		mName = "Replace referenced V5DataItem with wrapper in filter expression.";
		mPassNumbers = new int[] { 11 };
		mTypes = new int[] { V5NodeTypeEnum.DETAILFILTER, V5NodeTypeEnum.SUMMARYFILTER };
	}

	/**
	 * Removes the '@wrapTo' flag and replaces the referenced data items
	 * in the filter expression with their wrappers.
	 */
	@Override
	public void apply(IXQEQueryNode node, PlanningEnvironment environment)
	{
		// Removing the flag keeps passesNodeCondition from selecting this filter again. Its value
		// is not used, and null is passed as the wrap mode below.
		node.removeProperty("wrapTo");

		TabStreamUtil.WrapCommonObjects env = TabStreamUtil.createCommonObjectsWrapper(environment, 
				(V5Query) node.getAncestorOfType(V5NodeTypeEnum.QUERY));
		
		// Child 0 is the filter expression.
		TabStreamUtil.replaceRefDataItemWithWrapper(env, node.getChild(0), null);


	}

	@Override
	public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment environment)
	{
		XQETrace trace = environment.getTrace();
		boolean status = false;
		String flag = (String)node.getPropertyValue("wrapTo");
		if(flag !=null)
		{
			status = true;
		}
		if (status)
		{
			traceNodeCondition(status, "need to replace referenced V5DataItem with wrapper in expression.", trace);
		}
		else
		{
			traceNodeCondition(status, "don't replace V5DataItem in expression.", trace);
		}
		return status;

	}
}
