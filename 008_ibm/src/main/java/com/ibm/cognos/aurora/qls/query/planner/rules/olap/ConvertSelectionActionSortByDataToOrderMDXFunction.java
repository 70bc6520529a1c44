/*
 * Replaces a sort-by-data selection action with an MDX Order function in planning pass 2. The rule
 * applies only when the node passes the ContextDependentRule checks and sits directly under a
 * selection specification. apply wraps the current selection in the Order node and adds a context
 * tuple built by constructContextTuple as a child. It then sets the ordering property from the
 * sort direction and the keep-hierarchy flag.
 */
package com.ibm.cognos.aurora.qls.query.planner.rules.olap;

import com.ibm.cognos.aurora.api.model.ESortDirection;
import com.ibm.cognos.aurora.core.expert.ast.IXQEQueryNode;
import com.ibm.cognos.aurora.core.expert.ast.XQENodeFactory;
import com.ibm.cognos.aurora.core.expert.inference.PlanningEnvironment;
import com.ibm.norbevia.aurora.qls.query.planner.QueryNodeTypeEnum;
import com.norbevia.xqe.trace.XQETrace;
import com.ibm.cognos.aurora.qls.query.planner.ast.olap.MDXOrder;
import com.ibm.cognos.aurora.qls.query.planner.ast.olap.MDXTuple;
import com.ibm.cognos.aurora.qls.query.queryspec.SortByData;

public class ConvertSelectionActionSortByDataToOrderMDXFunction extends ContextDependentRule {

	public ConvertSelectionActionSortByDataToOrderMDXFunction() {
		mName = "Replace selection action SortByData with the MDX Order function.";		
		mPassNumbers = new int[] { 2 };
		mTypes = new int[] { QueryNodeTypeEnum.SORT_BY_DATA };

	}	
	

	@Override
	public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment environment) {
		XQETrace trace = environment.getTrace();		

		// The inherited check runs first; if it fails, this rule returns false without tracing a
		// reason of its own.
		if (!super.passesNodeCondition(node, environment)) {
			return false;
		}

		// Only a SortByData that is a direct child of a SELECTIONSPEC qualifies; one nested
		// anywhere else is declined.
		if (node.getParent().getType() == QueryNodeTypeEnum.SELECTIONSPEC) {
			traceNodeCondition(true, "The SortByData selection action needs to be converted to an MDX Order.", trace);
			return true;
		}

		traceNodeCondition(false, "The SortByData node is not a selection action.", trace);
		return false;
	}


	@Override
	public void apply(IXQEQueryNode node, PlanningEnvironment environment) {
		XQENodeFactory nodeFactory = environment.getNodeFactory();

		MDXOrder mdxOrder = (MDXOrder)nodeFactory.createNode(QueryNodeTypeEnum.MDX_ORDER, node);
		// The selection is wrapped before the tuple is added, so the tuple is appended after
		// whatever wrapCurrentSelection placed in the Order node.
		wrapCurrentSelection(node, mdxOrder, nodeFactory);
		MDXTuple mdxTuple = constructContextTuple(node, nodeFactory);
		mdxOrder.addChild(mdxTuple);
		SortByData sortNode = (SortByData)node;

		// The sort type combines two booleans, ascending or not and whether to keep the hierarchy;
		// any direction other than Ascending is passed as false.
		int sortType = MDXOrder.determineSortType(sortNode.getSortDirection() == ESortDirection.Ascending, sortNode.isKeepHierarchy());		
		mdxOrder.setOrderingProperty(sortType);
	}
}
