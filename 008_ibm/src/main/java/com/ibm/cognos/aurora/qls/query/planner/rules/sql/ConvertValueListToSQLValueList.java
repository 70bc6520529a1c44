/*
 * Replaces a VALUELIST query node with a new SQLVALUELIST node in pass 1, but only when the node
 * belongs to a relational data source; passesNodeCondition decides and traces why, and apply then
 * makes the swap through the environment's node factory.
 */
package com.ibm.cognos.aurora.qls.query.planner.rules.sql;

import com.ibm.cognos.aurora.core.expert.ast.IXQEQueryNode;
import com.ibm.cognos.aurora.core.expert.ast.XQENodeFactory;
import com.ibm.cognos.aurora.core.expert.inference.PlanningEnvironment;
import com.ibm.norbevia.aurora.qls.query.planner.QueryNodeTypeEnum;
import com.norbevia.xqe.trace.XQETrace;

public class ConvertValueListToSQLValueList extends SQLQueryRule {
    
    public ConvertValueListToSQLValueList()
    {
        mName = "Convert a value list node to an SQLValueList node.";
        mPassNumbers = new int[]{1};
        mTypes = new int[]{QueryNodeTypeEnum.VALUELIST};
    }
    
    public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment environment)
    {
        XQETrace trace = environment.getTrace();
        if (!hasRelationalDataSource(node))
        {
            traceNodeCondition(false, "Node is not associated with a relational data source.", trace);
            return false;
        }
        traceNodeCondition(true, "ValueList needs to be converted to SQLValueList.", trace);
        return true;
    }

    public void apply(IXQEQueryNode node, PlanningEnvironment environment)
    {
        XQENodeFactory nodeFactory = environment.getNodeFactory();
        // The factory gets no source node here, unlike the SQLSELECT conversion; VALUELIST nodes
        // that the pass-0 drill-down rule builds for IN filters are among the nodes this rule can
        // match.
        IXQEQueryNode vList = nodeFactory.createNode(QueryNodeTypeEnum.SQLVALUELIST);
        node.exchange(vList, true);
    }
}
