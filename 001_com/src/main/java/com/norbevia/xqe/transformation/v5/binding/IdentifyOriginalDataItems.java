package com.norbevia.xqe.transformation.v5.binding;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.query.V5DataItem;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.v5.ExpandDataItemReferences;

/**
 * This transformation marks data items as being original. It also marks a
 * data item as a calculation expression when a subquery is generated for its
 * calculation.
 *
 */
public final class IdentifyOriginalDataItems extends Transformation
{
	/**
	 * A new transformation is created.
	 */
	public IdentifyOriginalDataItems()
	{
		mName = "Identify Original Data Item.";
		mPassNumbers = new int[]{24};
		mTypes = new int[]{V5NodeTypeEnum.DATAITEM};
	}

	/**
	 * Applies identify original data item transformation to the given node.
	 *
	 * @param node is the data item to be marked as original.
	 * @param environment planning environment.
	 */
	@Override
	public void apply(final IXQEQueryNode node,
					  final PlanningEnvironment environment) 
	{
		// The engine runs this only for nodes of type 101003, so the cast to V5DataItem holds for
		// any node that passed the condition.
		V5DataItem dataItem = (V5DataItem)node;

		// Setting the flag first makes passesNodeCondition return false on later passes, so each
		// data item is handled at most once.
		dataItem.setIsOriginal();

		// The calculation flag is only ever set here, next to the original flag, so a data item
		// whose subquery decision changes later is not revisited by this transformation.
		if (ExpandDataItemReferences.generateSubqueryForCalc(node,
			environment)) {
			dataItem.setCalculationExpression();
		}	
	}
	
	/**
	 * Determines whether the data item still has to be marked as original.
	 *
	 * @param node the data item to check.
	 * @param environment the environment used during transformation.
	 *
	 * @return true if the data item is not yet marked as original; otherwise
	 *         false.
	 */
	@Override
	public boolean passesNodeCondition(final IXQEQueryNode node,
									   final PlanningEnvironment environment) 
	{
		XQETrace trace = environment.getTrace();

		V5DataItem dataItem = (V5DataItem)node;

		boolean ok = false;
		if (!dataItem.isOriginal()) {
			ok = true;
			traceNodeCondition(true, "The data item is not marked as original.",
							   trace);
		}
		else {
			traceNodeCondition(false,
							   "The data item is already marked as original.",
							   trace);
		}

		return ok;
	}
}
