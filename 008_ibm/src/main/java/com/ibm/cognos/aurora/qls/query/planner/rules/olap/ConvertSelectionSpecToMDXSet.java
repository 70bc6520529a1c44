/*
 * Swaps a SelectionSpec node for an MDX set node when the node is tied to an OLAP data source, in
 * planner pass 5. passesNodeCondition decides whether the swap applies and traces the reason.
 * apply then creates the MDX_SET node and exchanges it into the tree in place of the original.
 */
package com.ibm.cognos.aurora.qls.query.planner.rules.olap;

import com.ibm.cognos.aurora.core.expert.ast.IXQEQueryNode;
import com.ibm.cognos.aurora.core.expert.ast.XQENodeFactory;
import com.ibm.cognos.aurora.core.expert.inference.PlanningEnvironment;
import com.ibm.norbevia.aurora.qls.query.planner.QueryNodeTypeEnum;
import com.norbevia.xqe.trace.XQETrace;

public class ConvertSelectionSpecToMDXSet extends OLAPQueryRule
{

    public ConvertSelectionSpecToMDXSet()
    {
        this.mName = "Convert a SelectionSpec to a MDX set.";
        this.mPassNumbers = new int[] { 5 };
        this.mTypes = new int[] { QueryNodeTypeEnum.SELECTIONSPEC };
    }

    public boolean passesNodeCondition(IXQEQueryNode query, PlanningEnvironment environment) 
    {
        XQETrace trace = environment.getTrace();
        // The type is checked again even though mTypes lists only SELECTIONSPEC. A node of any
        // other type is rejected with its own trace message before the OLAP check runs.
        if(query.getType() == QueryNodeTypeEnum.SELECTIONSPEC)
        {
            if (!hasOLAPDataSource(query)){
                traceNodeCondition(false, "Node is not associated with an OLAP data source.", trace);
                return false;
            }
            traceNodeCondition(true, "SelectionSpec needs to be converted to a MDXSet.", trace);
            return true;
        }
        traceNodeCondition(false, "Node is not of type SelectionSpec", trace);
        return false;
    }

    public void apply(IXQEQueryNode query, PlanningEnvironment environment)
    {
        XQENodeFactory nodeFactory = environment.getNodeFactory();
        // The original node is passed to createNode as the source of the new MDX_SET node, and
        // exchange then puts that node where the SelectionSpec stood.
        IXQEQueryNode newNode = nodeFactory.createNode(QueryNodeTypeEnum.MDX_SET, query);
        query.exchange(newNode, true);
    }

}
