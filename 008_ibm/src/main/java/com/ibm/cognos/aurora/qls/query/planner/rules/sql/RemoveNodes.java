/*
 * In the CLEANUP pass, detaches axis specification, selection specification, filter and sort nodes
 * from query trees over a relational data source. Before an axis specification is removed, its
 * node list is saved on the enclosing query specification under the axis specification's ID, and
 * its first child is detached as well.
 */
package com.ibm.cognos.aurora.qls.query.planner.rules.sql;

import com.ibm.cognos.aurora.core.expert.ast.IXQEQueryNode;
import com.ibm.cognos.aurora.core.expert.inference.PlanningEnvironment;
import com.ibm.norbevia.aurora.qls.query.planner.QueryNodeTypeEnum;
import com.norbevia.xqe.trace.XQETrace;
import com.ibm.cognos.aurora.qls.query.queryspec.AxisSpecification;
import com.ibm.cognos.aurora.qls.query.queryspec.QuerySpecification;

/**
 * Removes extraneous nodes.
 */
public class RemoveNodes extends SQLQueryRule
{
    public RemoveNodes()
    {
        mName = "Remove extraneous nodes.";
        mPassNumbers = new int[] { SQLRuleLibrary.CLEANUP };
        mTypes = new int[] { QueryNodeTypeEnum.AXISSPEC, QueryNodeTypeEnum.SELECTIONSPEC, QueryNodeTypeEnum.FILTER,
                             QueryNodeTypeEnum.SORT };
    }
    
    public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment environment)
    {
    	XQETrace trace = environment.getTrace();
    	
    	if (!hasRelationalDataSource(node))
        {
        	traceNodeCondition(false, "Node is not associated with a relational data source.", trace);
            return false;
        }
        
        traceNodeCondition(true, "Extraneous nodes need to be removed.", trace);
        return true;
    }
    
    public void apply(IXQEQueryNode node, PlanningEnvironment environment) 
    {
    	if (node.getType() == QueryNodeTypeEnum.AXISSPEC)
    	{
    		// The axis node list is kept on the query specification before the
            // axis spec is removed.
	        AxisSpecification axisSpec = (AxisSpecification)node;
	        // The ancestor is looked up before node.extract() below detaches the node from the
	        // tree.
	        QuerySpecification querySpec = (QuerySpecification)node.getAncestorOfType(0);
	        querySpec.setAxisNodes(axisSpec.getAxisSpecID(), axisSpec.getNodeList());
	        node.getChild(0).extract();
	        node.extract();
    	}
    	else
    		node.extract();
    }
}
