/*
 * Rejects a within-detail summary or count over a fact data item whose detail flag was set
 * explicitly. passesNodeCondition does all the detection. It skips nodes whose detail is "false"
 * or automatic, then requires a report summary ancestor, a within-detail summary or count
 * ancestor, and a remove-non-detail-sets ancestor. Finally the group's referenced data item must
 * be a fact and must appear among the descendants of that ancestor's first group child. apply runs
 * only after these checks pass and always throws an unsupported-query exception that names the
 * first group child's data item and this node's data item. findGroupByName and isDataItemFact
 * carry out the name lookup and the usage test for the last check.
 */
package com.norbevia.xqe.transformation.v5exptomdxexp.rsapicompensation;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.CogMDXGroup;
import com.norbevia.xqe.ast.olap.CogMDXReportSummary;
import com.norbevia.xqe.ast.olap.MDXCount;
import com.norbevia.xqe.ast.olap.MDXSummaryFunction;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.rsapi.RSAPIDataItem;
import com.norbevia.xqe.rsapi.RSAPIUsage;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.olap.XQEOlapUnsupportedQueryException;

import java.util.Iterator;
import java.util.List;

/**
 * <p>
 * This transformation rejects a within detail summary over a fact data item whose detail flag
 * was explicitly set, since that aggregation cannot be built.
 * </p>
 */
public final class ValidateDetailFlagOnProjectedDataItem extends Transformation
{
	/**
	 * Runs in pass 5 on group nodes only.
	 */
	public ValidateDetailFlagOnProjectedDataItem()
	{
		this.mName = "Update RSAPI data type and for projected data item.";
		this.mPassNumbers = new int[]{5};
		this.mTypes = new int[] {OLAPNodeTypeEnum.COGMDX_GROUP};
	}
	
	@Override
	public void apply(IXQEQueryNode node, PlanningEnvironment env)
	{

	    // Both ancestors exist here because passesNodeCondition found the same nodes before apply
	    // was called.
	    IXQEQueryNode xNode = node.getAncestorOfCategory(OLAPNodeTypeEnum.TNODE_REMOVE_NON_DETAIL_SETS);
		CogMDXGroup dateItem = (CogMDXGroup) xNode.getFirstChildByType(OLAPNodeTypeEnum.COGMDX_GROUP);
		String refDataName = ((CogMDXGroup)node).getRefDataItemProperty();
					
		// The message takes the first group child's data item name first, then the current node's
		// name.
		throw new XQEOlapUnsupportedQueryException(XQEMessageKeys.PLN_DetailFlagOnMeasureNotSupported,
	           dateItem.getRefDataItemProperty(), refDataName);
	}
	
	/**
	 * Returns the first group among the descendants of node's parent whose referenced data item
	 * name equals name; it returns null for a null name, a parentless node or no match.
	 */
	public CogMDXGroup findGroupByName(String name, IXQEQueryNode node) 
	{
		if (name == null) {
			return null;
		}
	   
	  	// The search starts one level above the given node, so siblings of the node and their
	  	// subtrees are covered.
	  	IXQEQueryNode root = node.getParent();	   
	    if (root == null) {
	    	return null;
	    }
	
		List<IXQEQueryNode> allChildrenList = root.getDescendantsOfTypeOrdered(OLAPNodeTypeEnum.COGMDX_GROUP, false);
        Iterator<IXQEQueryNode> itr = allChildrenList.iterator();
        CogMDXGroup newNode = null;
        while (itr.hasNext()) {
        	IXQEQueryNode node1 = itr.next();
        	String refDataName = ((CogMDXGroup)node1).getRefDataItemProperty();
        	if (refDataName != null && refDataName.equals(name)) {
        		newNode = (CogMDXGroup) node1;
        		break;
        	}
        }
		return newNode;
	}
	
	/**
	 * True only when name resolves to a group near inNode whose first data item has fact usage,
	 * and the same name also occurs among node's group descendants.
	 */
	public boolean isDataItemFact(String name, CogMDXGroup node, CogMDXReportSummary inNode) 
	{
		boolean isFact = false;
		// inNode is the report summary, so the search root is the summary's parent.
		CogMDXGroup tNode = findGroupByName(name, inNode);
		// A missing first group child (node null) also yields false.
		if (tNode == null || node == null) {
			return isFact;
		}
		
		List<IXQEQueryNode> allChildrenList = node.getDescendantsOfTypeOrdered(OLAPNodeTypeEnum.COGMDX_GROUP, false);
        Iterator<IXQEQueryNode> itr = allChildrenList.iterator();
        boolean foundItem = false;
        while (itr.hasNext()) {
        	IXQEQueryNode node1 = itr.next();
        	String refDataName = ((CogMDXGroup)node1).getRefDataItemProperty();
        	if (refDataName != null && refDataName.equals(name)) {
        		foundItem = true;
        		break;
        	}
        }
        
        // The name must also appear under the first group child, not just somewhere near the
        // summary.
        if (!foundItem) {
        	return isFact;
        }
            	
    	RSAPIDataItem refItem = tNode.getFirstRSAPIDataItem();
        if (refItem == null) {
        	return isFact;
        } else {
        	if (refItem.getUsage() == RSAPIUsage.FACT) {
        		isFact = true;
        	} else {
        		isFact = false;
        	}
        }		
		return isFact;
	}
	
	@Override
	public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment env)
	{

		XQETrace trace = env.getTrace();
		CogMDXGroup set = (CogMDXGroup) node;
		
		// Two cases skip the node: a detail property set explicitly to "false", or a
		// detailIsAutomatic property that is present and reads as true.
		if ((set.getDetailProperty() != null && set.getDetailProperty().equals("false"))
				|| (set.getPropertyValue("detailIsAutomatic") != null && set.getIsDetailAutomatic())) {
			traceNodeCondition(false, "The detail attribute has not originally been set to true.", trace);
			return  false;
		}
		
		CogMDXReportSummary rSummary = (CogMDXReportSummary)set.getAncestorOfCategory(OLAPNodeTypeEnum.COGMDX_REPORTSUMMARY);
		if(rSummary == null)
		{
			traceNodeCondition(false, "The target is not nested under the date item involved to summary.", trace);
			return false;
		}

		boolean isWithinDetailCalc = false;
		MDXSummaryFunction msf = null;
		MDXCount count = null;
				
		// The summary function ancestor is checked first; the count ancestor is looked up only
		// when there is no summary function or it is not within detail.
		msf = (MDXSummaryFunction)set.getAncestorOfCategory(OLAPNodeTypeEnum.MDX_SUMMARY_FUNCTION);
		if (msf != null) {
			isWithinDetailCalc = msf.isWithinDetailCalc(); 		
		}
		
		if(!isWithinDetailCalc) {
			count = (MDXCount)set.getAncestorOfCategory(OLAPNodeTypeEnum.MDX_COUNT);
		}
		
		// When a count ancestor exists, its within-detail flag decides the result.
		if (count != null) {
				isWithinDetailCalc = count.isWithinDetailCalc();
		}
		
		if (!isWithinDetailCalc) {
			traceNodeCondition(false, "The node is not a within detail summary.", trace);
			return false;
		}
		
		IXQEQueryNode xNode = node.getAncestorOfCategory(OLAPNodeTypeEnum.TNODE_REMOVE_NON_DETAIL_SETS);
		if(xNode == null)
		{
			traceNodeCondition(false, "The node is not under a RemoveNonDetailSets node.", trace);
			return false;
		}
		
		// The first group child may be absent; isDataItemFact then returns false and the node is
		// skipped.
		CogMDXGroup dateItem = (CogMDXGroup) xNode.getFirstChildByType(OLAPNodeTypeEnum.COGMDX_GROUP);
		String refDataName = ((CogMDXGroup)node).getRefDataItemProperty();
		boolean isDateItemUsageFact = isDataItemFact(refDataName, dateItem, rSummary);
		
		if (!isDateItemUsageFact) {
			traceNodeCondition(false, "The transformation only applicable for facts.", trace);
			return false;
		}
		
		traceNodeCondition(true, "We can't build the within detail aggregation, throw exception.", trace);
		return true;
		
	}

}
