/*
 * Rewrites a sort node under an SQL select when one of its keys sorts on a temporal cMonth or
 * cQuarter category that has a date hierarchy. passesNodeCondition scans the keys for such a
 * category. apply repeats the same test, replaces the first matching key with ascending keys on
 * the year identifier and on an attribute of that category, registers those attributes with the
 * SQL select as extra nodes, and keeps the remaining keys in their relative order.
 */
package com.ibm.cognos.aurora.qls.query.planner.rules.sql;

import com.ibm.cognos.aurora.api.model.INode;
import com.ibm.norbevia.aurora.api.query.queryspec.expression.ICategoryMetricNode;
import com.ibm.cognos.aurora.api.smd.kb.IConcept;
import com.ibm.cognos.aurora.core.expert.ast.IXQEQueryNode;
import com.ibm.cognos.aurora.core.expert.ast.XQENodeFactory;
import com.ibm.cognos.aurora.core.expert.inference.PlanningEnvironment;
import com.ibm.norbevia.aurora.qls.query.planner.QueryNodeTypeEnum;
import com.norbevia.xqe.trace.XQETrace;
import com.ibm.cognos.aurora.core.model.DateHierarchyHelper;
import com.ibm.cognos.aurora.core.model.NavigationHelper;
import com.ibm.cognos.aurora.qls.query.planner.ast.sql.SQLSelect;
import com.ibm.cognos.aurora.qls.query.queryspec.CategoryMetricNode;
import com.ibm.cognos.aurora.qls.query.queryspec.SortKey;

import java.util.List;

public class PreprocessSort extends SQLQueryRule
{
	public PreprocessSort()
    {
        mName = "Preprocess sort node.";
        mPassNumbers = new int[] { SQLRuleLibrary.PREPROCESS };
        // sort nodes
        mTypes = new int[] { QueryNodeTypeEnum.SORT };
    }

    /**
     * Accepts only relational sort nodes inside an SQL select that have at least one key on cMonth
     * or cQuarter for which DateHierarchyHelper finds a date hierarchy; the scan stops at the
     * first such key. hasRelationalDataSource throws instead of returning false when no view spec
     * or SQL select ancestor holds a bound physical model.
     */
    public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment environment)
    {
    	XQETrace trace = environment.getTrace();
    	
    	if (!hasRelationalDataSource(node))
        {
        	traceNodeCondition(false, "Node is not associated with a relational data source.", trace);
            return false;
        }
        
        boolean status = false;
        // only sorts inside an SQL select
        if (node.getAncestorOfType(QueryNodeTypeEnum.SQLSELECT) != null)
	    {
            IXQEQueryNode[] keyList = node.getChildren();
		    for (IXQEQueryNode key: keyList)
	        {
		    	// Each sort key is expected to hold a category metric node as its first child; any
		    	// other child fails this cast with ClassCastException.
		    	ICategoryMetricNode category = (ICategoryMetricNode) (key.getChild(0));
	    		IConcept concept = category.getNode().getConcept();
	            if (concept.isTemporal())
			    {
	            	if (concept.getName().equals("cMonth") || concept.getName().equals("cQuarter"))
		        	{
	            		DateHierarchyHelper dateHelper = DateHierarchyHelper.forTemporalCategory(category.getNode());
				        if (dateHelper != null)
				        {
				        	status = true;
				        	break;
				        }
		        	}    		
	    		}
	        }		    
	    }
        if (status)
        	traceNodeCondition(true, "Preprocessing required for sort operation.", trace);
		else
		    traceNodeCondition(false, "Preprocessing not required for sort operation.", trace);

		return status;
    }

    public void apply(IXQEQueryNode node, PlanningEnvironment environment) 
    {
    	XQENodeFactory nodeFactory = environment.getNodeFactory();
    	// Non-null here because passesNodeCondition accepted only sorts with an SQL select
    	// ancestor.
    	SQLSelect select = (SQLSelect)node.getAncestorOfType(QueryNodeTypeEnum.SQLSELECT);
        // Taken before any key is extracted, so the array still lists every original key, in
        // order, when the keys after the rewritten one are moved below.
        IXQEQueryNode[] keyList = node.getChildren();
		for (IXQEQueryNode key: keyList)
	    {
	    	ICategoryMetricNode category = (ICategoryMetricNode) (key.getChild(0));
	    	IConcept concept = category.getNode().getConcept();
	    	if (concept.isTemporal() && (concept.getName().equals("cMonth") || concept.getName().equals("cQuarter")))
	    	{
	    		// As in the condition check, only month and quarter concepts are rewritten.
	    		DateHierarchyHelper dateHelper = DateHierarchyHelper.forTemporalCategory(category.getNode());
		        if (dateHelper != null)
		        {
		        	// The attribute sorted on is picked from this list by position: index 1 for
		        	// cMonth, index 0 for cQuarter, so the list must hold enough entries or get
		        	// throws IndexOutOfBoundsException.
		        	List<INode> attributeList = NavigationHelper.getAttributeNodes(category.getNode());

		        	INode yearAttr = dateHelper.getYearIdentifier();
		        	INode quarterAttr = null;
		        		
		        	if (concept.getName().equals("cMonth"))
		            	quarterAttr = attributeList.get(1);
		            else if (concept.getName().equals("cQuarter"))
		            	quarterAttr = attributeList.get(0);	        	
		        		  
	        		// detach the category metric node from the sort key
		            key.getChild(0).extract();       
		            // remove sort_key
		            key.extract();		            
		            
		            // Without a year identifier, only the single key on the picked attribute takes
		            // the place of the removed key.
		            if (yearAttr != null)
		            {
		            	CategoryMetricNode cmNode = (CategoryMetricNode) nodeFactory.createNode(QueryNodeTypeEnum.CATEGORY_METRIC);
				       	cmNode.setNode(yearAttr);
					   	SortKey sKey = (SortKey) nodeFactory.createNode(QueryNodeTypeEnum.SORTKEY);
					   	sKey.setAscending(true);
					   	sKey.addChild(cmNode);
					   	// New keys are appended to the end of the sort node; the keys that followed
					   	// the rewritten key are moved behind them afterwards.
					   	node.addChild(sKey);
					   	select.addExtraNode(yearAttr);
		            }        		            
		        	CategoryMetricNode cmNode = (CategoryMetricNode) nodeFactory.createNode(QueryNodeTypeEnum.CATEGORY_METRIC);
			       	cmNode.setNode(quarterAttr);
				   	SortKey sKey = (SortKey) nodeFactory.createNode(QueryNodeTypeEnum.SORTKEY);
				   	sKey.setAscending(true);
				   	sKey.addChild(cmNode);
				   	node.addChild(sKey);
				   	select.addExtraNode(quarterAttr);
				   	// Example: keys [A, M, B] with M on cMonth become [A, B, Y, Q] after the
				   	// extraction and the two appends, then moving B gives [A, Y, Q, B], so B still
				   	// sorts after the rewritten key.
				   	boolean after = false;
				   	for (IXQEQueryNode other: keyList)
				   	{
				   		if (after)
				   		{
				   			other.move(node);
				   		}
				   		if (other == key)
				   			after = true;
				   	}
	        		// Only the first matching key is rewritten per call; a later month or quarter
	        		// key is left as is, and passesNodeCondition would still find it.
	        		return;

		        }
	    	}
		}
	}
}
