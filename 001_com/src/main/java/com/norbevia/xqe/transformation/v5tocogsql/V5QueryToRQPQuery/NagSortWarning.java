/*
 * Adds a nag message to the execution environment when the query's sort list is missing or does
 * not cover the projections that must be sorted. It works on RQPSQL nodes whose first child is the
 * RQPQuery being checked. passesNodeCondition skips the check when feedback severity is below
 * informational, or when the node already carries the sortVerified flag that apply sets, so each
 * node is checked at most once. With auto summary true, only projections marked as grouping
 * columns must appear in the sort. Otherwise every projection must appear.
 */
package com.norbevia.xqe.transformation.v5tocogsql.V5QueryToRQPQuery;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.rqp.RQPDataItem;
import com.norbevia.xqe.ast.rqp.RQPDataItemSelfRef;
import com.norbevia.xqe.ast.rqp.RQPNodeTypeEnum;
import com.norbevia.xqe.ast.rqp.RQPProjectionList;
import com.norbevia.xqe.ast.rqp.RQPQuery;
import com.norbevia.xqe.ast.rqp.RQPSortList;
import com.norbevia.xqe.ast.rsapi.RSAPINodeTypeEnum;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.exception.IMessageKey;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQEMessages;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.ResponseMessage;
import com.norbevia.xqe.rsapi.RSAPIDataset;
import com.norbevia.xqe.trace.XQETrace;

import java.util.ArrayList;
import java.util.List;

public class NagSortWarning extends RQPTransformation {
	
	/**
	 * Key of the Boolean flag stored on the RQPSQL node once its sort has been checked.
	 */
	String sortVerifiedProperty = "sortVerified";
	
	public NagSortWarning() {
		super();
		mName = "Nag message about sort being missing or incomplete";
		mPassNumbers = new int[] {43};
		mTypes = new int[] {RQPNodeTypeEnum.RQPSQL};
	}

	@Override
	public void apply(IXQEQueryNode node, PlanningEnvironment environment) {
		
		// The query to check is taken from the node's first child, and the cast fails if that
		// child is not an RQPQuery.
		RQPQuery rqpQuery = (RQPQuery)(node.getChild(0));
		RQPSortList sortList = getSortList(rqpQuery);
		
		// If there's no sort list, nag about no sort on the package
		if (sortList == null) {
			nagSortMessage(environment, rqpQuery, XQEMessageKeys.PLN_RelMissingSort);
			
		} else if (rqpQuery.isAutoSummaryTRUE()) {
			verifySortForAutoSummaryTrue(environment, rqpQuery, sortList);
			
		} else {
			verifySortForAutoSummaryFalse(environment, rqpQuery, sortList);
		}
		
		// Don't reverify this - transformation may be invoked multiple times
		node.setPropertyValue(sortVerifiedProperty, Boolean.TRUE);
	}

	@Override
	public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment environment) {
		XQETrace trace = environment.getTrace();
		
		// If feedback messages are off, don't verify the sort.
		if(environment.getRequestEnvironment().getMaxSeverityLevel() < ResponseMessage.SEVERITY_INFO_INT)
		{
			traceQueryCondition(false, "Query Feedback severity level less than informational.", trace);
			return false;
		}
		
		// Don't verify the sort more than 1 time
		Boolean alreadyVerified = (Boolean)(node.getPropertyValue(sortVerifiedProperty));
		// A null value means the flag was never set, so the sort has not been checked yet.
		if(alreadyVerified != null && alreadyVerified)
		{
			traceQueryCondition(false, "Sort already verified.", trace);
			return false;
		}
		return true;
	}
	
	//*********************************************************************************
	//* private methods
	//*********************************************************************************
	
	private void verifySortForAutoSummaryTrue(PlanningEnvironment environment, RQPQuery rqpQuery, RQPSortList sortList) {
		
		List<RQPDataItem> groupingColumns = rqpQuery.getProjectionsMarkedAsGroupingColumns();
		if (!verifyProjectionsInSortList(groupingColumns, sortList)) {
			nagSortMessage(environment, rqpQuery, XQEMessageKeys.PLN_RelIncompleteSort);
		}
	}

	private void verifySortForAutoSummaryFalse(PlanningEnvironment environment, RQPQuery rqpQuery, RQPSortList sortList) {
		List<RQPDataItem> projectionItems = new ArrayList<RQPDataItem>();
		
		RQPProjectionList projectionList = rqpQuery.getProjectionList();
		for(IXQEQueryNode projection:projectionList.getChildren())
		{
			RQPDataItem rqpDataItem = (RQPDataItem)projection;
			projectionItems.add(rqpDataItem);
		}
		if (!verifyProjectionsInSortList(projectionItems, sortList)) {
			nagSortMessage(environment, rqpQuery, XQEMessageKeys.PLN_RelIncompleteSortAutoSummaryFalse);
		}
	}

	private RQPSortList getSortList(RQPQuery rqpQuery) {
		RQPSortList sortList = null;
		// Only the first sort list is used, and null means the query has none.
		IXQEQueryNode[] children = rqpQuery.getChildrenOfType(RQPNodeTypeEnum.RQPSORTLIST);
		if(children.length > 0) {
			sortList = (RQPSortList)children[0];
		}
		return sortList;	
	}
	
	private void nagSortMessage(PlanningEnvironment environment, IXQEQueryNode node, IMessageKey.Param1 message) {
		// The query name placed in the message comes from the nearest dataset ancestor, and the
		// cast assumes that such an ancestor exists.
		RSAPIDataset dataset = (RSAPIDataset) node.getAncestorOfType(RSAPINodeTypeEnum.DATASET);
		String queryName = dataset.getRefQueryName();
		IMessageKey.Param1 messageKey = message;
		String nagMsg = XQEMessages.getMessage(messageKey, XQEMessages.getCurrProductLocale(), queryName);
		environment.getExecutionEnvironment().addNag(nagMsg);
	}
	
	/**
	 * Verify that all the RQPDataItems contained in the RQPSortList
	 */
	private boolean verifyProjectionsInSortList(List<RQPDataItem> rqpDataItems, RQPSortList rqpSortList)
	{
		boolean allProjectionsFound = true;
		
		// Any item that contains a summary, analytic, or moving/running function is exempt from
		// the sort check.
		int types[] = {V5ExpNodeTypeEnum.V5_EXP_VALUE_SUMMARY_FCN, V5ExpNodeTypeEnum.V5_EXP_VALUE_ANALYTIC_FCN, V5ExpNodeTypeEnum.V5_EXP_MOVING_RUNNING_FCN};
		
		for(RQPDataItem rqpDataItem : rqpDataItems)
		{
			//move on to the next iteration for grouping items containing total/average/all
			IXQEQueryNode[] itemList = rqpDataItem.getDescendantsOfTypes(types, false);
			// For example, a projection computing total(...) passes even if no sort item names it.
			if (itemList.length > 0)
				continue;
			
			if (!projectionInSortList(rqpDataItem, rqpSortList))
			{
				allProjectionsFound = false;
				// One missing projection is enough to fail, so the loop stops at the first one.
				break;
			}
		}
		return allProjectionsFound;
	}
	
	
	/**
	 * Determine if a given RQPDataItem is contained in a sort list
	 */
	private boolean projectionInSortList(RQPDataItem rqpDataItem, RQPSortList rqpSortList)
	{
		boolean found = false;
		
		// A self-ref nested anywhere under the sort list counts, and matching uses case-sensitive
		// equality of item names only.
		for(IXQEQueryNode sortItem : rqpSortList.getDescendantsOfType(RQPNodeTypeEnum.RQPDATAITEMSELFREF, false))
		{
			RQPDataItemSelfRef selfRef = (RQPDataItemSelfRef)sortItem;
			if (selfRef.getName().equals(rqpDataItem.getName()))
			{
				found = true;
				break;
			}
		}
		
		return found;
	}
}
