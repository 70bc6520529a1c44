/*
 * Turns a SortByHierarchyOrder action over an OLAP source into an MDX Hierarchize node that wraps
 * the current selection, during a top-down walk in pass 2. passesNodeCondition accepts any
 * OLAP-backed node of that type. apply creates the Hierarchize node and, for reverse hierarchy
 * order, sets its "post" property. It then wraps the selection in that node.
 */
package com.ibm.cognos.aurora.qls.query.planner.rules.olap;

import com.ibm.cognos.aurora.api.model.EHierarchySortOrder;
import com.ibm.norbevia.aurora.api.query.queryspec.actions.selection.ISortByHierarchyOrder;
import com.ibm.cognos.aurora.core.expert.ast.IXQEQueryNode;
import com.ibm.cognos.aurora.core.expert.ast.XQENodeFactory;
import com.ibm.cognos.aurora.core.expert.inference.PlanningEnvironment;
import com.ibm.cognos.aurora.core.expert.rules.AbstractRule;
import com.ibm.norbevia.aurora.qls.query.planner.QueryNodeTypeEnum;
import com.norbevia.xqe.trace.XQETrace;
import com.ibm.cognos.aurora.qls.query.planner.ast.olap.MDXHierarchize;

public class ConvertSortByHierarchyOrderToMDXHierarchize extends OLAPQueryRule
{

    public ConvertSortByHierarchyOrderToMDXHierarchize()
    {
        this.mName = "Convert a SortByAttribute selection action to an MDXOrder.";
        this.mPassNumbers = new int[] { 2 };
        this.mTypes = new int[] { QueryNodeTypeEnum.SORT_BY_HIERARCHY_ORDER };
        this.mMode = AbstractRule.Mode.TOP_DOWN;
     }

    public boolean passesNodeCondition(IXQEQueryNode query, PlanningEnvironment environment) 
    {
        XQETrace trace = environment.getTrace();
        
        if (!hasOLAPDataSource(query)){
            traceNodeCondition(false, "Node is not associated with an OLAP data source.", trace);
            return false;
        }
        
        traceNodeCondition(true, "SortByHierarchyOrder needs to be converted to an Hierarchize function.", trace);
        return true;
    }

    public void apply(IXQEQueryNode query, PlanningEnvironment environment)
    {
        XQENodeFactory nodeFactory = environment.getNodeFactory();
        ISortByHierarchyOrder sortNode = (ISortByHierarchyOrder)query;
        MDXHierarchize newNode = (MDXHierarchize)nodeFactory.createNode(QueryNodeTypeEnum.MDX_HIERARCHIZE);
        // Only ReverseHierarchyOrder sets "post". For any other sort order the property is left
        // unset on the new node.
        if (sortNode.getHierarchySortOrder() == EHierarchySortOrder.ReverseHierarchyOrder)
        {
            newNode.setPropertyValue("post", true);
        }
        
        // The property is set before wrapping, so the node is fully configured when it enters the
        // tree.
        wrapCurrentSelection(query, newNode, nodeFactory);
    }
}
