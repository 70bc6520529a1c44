/*
 * Replaces data item references in a data item's expression with their wrappers when the item
 * carries a 'wrapTo' property, and uses that property's value as the wrap mode.
 * passesNodeCondition only checks that the property is present, and apply removes it once the
 * replacement is done.
 */
package com.norbevia.xqe.transformation.v5.tabstream;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.query.V5Query;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;

/**
 *         Substitute V5DataItem with Wrappers (Non-Summary Expr).
 *         
 */
public final class ReplaceV5DataItemWithWrapperInV5DataItem extends Transformation
{
	/**
	 * Runs on data item nodes in pass 11, the same pass as the filter variant.
	 */
	public ReplaceV5DataItemWithWrapperInV5DataItem()
	{
		mName = "Replace referenced V5DataItem with wrapper in V5DataItem expression.";
		mPassNumbers = new int[] { 11 };
		mTypes = new int[] { V5NodeTypeEnum.DATAITEM };
	}

	/**
	 * Replaces the referenced data items in the expression with their wrappers,
	 * according to the '@wrapTo' flag, then removes the flag.
	 */
	@Override
	public void apply(IXQEQueryNode node, PlanningEnvironment environment)
	{
		TabStreamUtil.WrapCommonObjects env = TabStreamUtil.createCommonObjectsWrapper(environment, 
				(V5Query) node.getAncestorOfType(V5NodeTypeEnum.QUERY));
		
		// The flag has to be read before it is removed below, because it is handed to the
		// replacement as the wrap mode.
		String flag = (String)node.getPropertyValue("wrapTo");
		
		TabStreamUtil.replaceRefDataItemWithWrapper(env, node.getChild(0), flag);

		//no need the property
		node.removeProperty("wrapTo");
	}

	@Override
	public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment environment)
	{
		XQETrace trace = environment.getTrace();
		boolean status = false;

		// Any non-null value qualifies; apply only passes the value on to TabStreamUtil.
		String flag = (String)node.getPropertyValue("wrapTo");
		if(flag!=null)  //to be wrapped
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
