/*
 * Replaces a sort-by-attribute node under an SQL select with a new sort node when the sorted item
 * belongs to a temporal cMonth or cQuarter category that has a date hierarchy. The new node has
 * two ascending keys: the year identifier, then the month or quarter identifier.
 * passesNodeCondition resolves the category and tests it. apply resolves it the same way, takes
 * both identifiers from DateHierarchyHelper, swaps the new node into the tree and registers both
 * identifiers with the SQL select as extra nodes. Because it extends AbstractRule directly, it
 * makes no relational data source check.
 */
package com.ibm.cognos.aurora.qls.query.planner.rules.sql;

import com.ibm.cognos.aurora.api.model.INode;
import com.ibm.cognos.aurora.api.smd.kb.IConcept;
import com.ibm.cognos.aurora.core.expert.ast.IXQEQueryNode;
import com.ibm.cognos.aurora.core.expert.ast.XQENodeFactory;
import com.ibm.cognos.aurora.core.expert.inference.PlanningEnvironment;
import com.ibm.cognos.aurora.core.expert.rules.AbstractRule;
import com.ibm.norbevia.aurora.qls.query.planner.QueryNodeTypeEnum;
import com.norbevia.xqe.trace.XQETrace;
import com.ibm.cognos.aurora.core.model.DateHierarchyHelper;
import com.ibm.cognos.aurora.core.model.NavigationHelper;
import com.ibm.cognos.aurora.qls.query.planner.ast.sql.SQLSelect;
import com.ibm.cognos.aurora.qls.query.queryspec.CategoryMetricNode;
import com.ibm.cognos.aurora.qls.query.queryspec.SortByAttribute;
import com.ibm.cognos.aurora.qls.query.queryspec.SortKey;

public class PreprocessSortByAttributeTemporal extends AbstractRule 
{

	public PreprocessSortByAttributeTemporal()
	{
    	mName = "Preprocess SortByAttribute node.";
	    mPassNumbers = new int[] { SQLRuleLibrary.PREPROCESS };
	    // sort-by-attribute nodes
	    mTypes = new int[] { QueryNodeTypeEnum.SORT_BY_ATTRIBUTE };
	}
					
	@Override
	public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment environment) 
	{
		XQETrace trace = environment.getTrace();
		boolean status = false;

		// only sorts inside an SQL select
		if (node.getAncestorOfType(QueryNodeTypeEnum.SQLSELECT) != null)
	    {
    		SortByAttribute sba = (SortByAttribute)node;
	    	INode sortAttribute = sba.getAttribute();
	    	// The sorted item may be an attribute or a category itself; an attribute is mapped to
	    	// the category it belongs to, so both forms are tested against the category's concept.
	    	INode category;
	    	if (sortAttribute.isAttribute())
	    		category = NavigationHelper.getCategoryFromAttribute(sortAttribute);
	    	else
	    		category = sortAttribute;
	    	
    		IConcept concept = category.getConcept();
            if (concept.isTemporal())
		    {
            	if (concept.getName().equals("cMonth") || concept.getName().equals("cQuarter"))
	        	{
            		DateHierarchyHelper dateHelper = DateHierarchyHelper.forTemporalCategory(category);
			        // No loop or break is needed because a sort-by-attribute node carries a single
			        // attribute.
			        if (dateHelper != null)
			        {
			        	status = true;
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

	@Override
	public void apply(IXQEQueryNode node, PlanningEnvironment environment) 
	{
    	XQENodeFactory nodeFactory = environment.getNodeFactory();
    	// Non-null because passesNodeCondition required an SQL select ancestor.
    	SQLSelect select = (SQLSelect)node.getAncestorOfType(QueryNodeTypeEnum.SQLSELECT);

    	SortByAttribute sba = (SortByAttribute)node;
    	INode sortAttribute = sba.getAttribute();
    	INode category;
    	if (sortAttribute.isAttribute())
    		category = NavigationHelper.getCategoryFromAttribute(sortAttribute);
    	else
    		category = sortAttribute;
        
    	IConcept concept = category.getConcept();
    	
	    DateHierarchyHelper dateHelper = DateHierarchyHelper.forTemporalCategory(category);
        // apply relies on the tests in passesNodeCondition; a category without a date hierarchy
        // stops the rewrite here, before the tree is changed.
        if (dateHelper == null)
        	throw new IllegalStateException();
        
    	INode yearAttr = dateHelper.getYearIdentifier();
    	// For cMonth this receives the month identifier, for cQuarter the quarter identifier.
    	INode quarterAttr = null;      		  
        if (concept.getName().equals("cMonth"))
        	quarterAttr = dateHelper.getMonthIdentifier();
        else if (concept.getName().equals("cQuarter"))
        	quarterAttr = dateHelper.getQuarterIdentifier();	        	
 
        // replace the sort-by-attribute node with a sort node on year, then month or quarter
        IXQEQueryNode sortNode = nodeFactory.createNode(QueryNodeTypeEnum.SORT);
        // The new sort node takes this node's place, and the two keys are then added to it in
        // order, year first.
        node.exchange(sortNode);
        CategoryMetricNode cmNode = (CategoryMetricNode) nodeFactory.createNode(QueryNodeTypeEnum.CATEGORY_METRIC);
        cmNode.setNode(yearAttr);
	   	SortKey sKey = (SortKey) nodeFactory.createNode(QueryNodeTypeEnum.SORTKEY);
	   	sKey.setAscending(true);
	   	sKey.addChild(cmNode);
	   	sortNode.addChild(sKey);
	   	cmNode = (CategoryMetricNode) nodeFactory.createNode(QueryNodeTypeEnum.CATEGORY_METRIC);
        cmNode.setNode(quarterAttr);
	   	sKey = (SortKey) nodeFactory.createNode(QueryNodeTypeEnum.SORTKEY);
	   	sKey.setAscending(true);
	   	sKey.addChild(cmNode);
	   	sortNode.addChild(sKey);
	   	// Both identifiers are registered with the enclosing select as extra nodes, as
	   	// PreprocessSort does for the attributes it sorts on.
	   	select.addExtraNode(yearAttr);
	   	select.addExtraNode(quarterAttr);
	}
}
