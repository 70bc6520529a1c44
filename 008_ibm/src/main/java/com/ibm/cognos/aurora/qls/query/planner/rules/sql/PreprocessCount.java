/*
 * Rewrites a TOPCOUNT or BOTTOMCOUNT set function inside an SQL select into an explicit sort. The
 * function's second child becomes the key of a new Sort node, and that Sort is added to the
 * enclosing set specification. The condition requires exactly two children, and apply detaches
 * child 1, so afterwards the function has one child and no longer meets the condition.
 */
package com.ibm.cognos.aurora.qls.query.planner.rules.sql;

import com.ibm.norbevia.aurora.api.query.queryspec.expression.ESetFunction;
import com.ibm.norbevia.aurora.api.query.queryspec.expression.ISetFunction;
import com.ibm.cognos.aurora.core.expert.ast.IXQEQueryNode;
import com.ibm.cognos.aurora.core.expert.ast.XQENodeFactory;
import com.ibm.cognos.aurora.core.expert.inference.PlanningEnvironment;
import com.ibm.norbevia.aurora.qls.query.planner.QueryNodeTypeEnum;
import com.norbevia.xqe.trace.XQETrace;
import com.ibm.cognos.aurora.qls.query.queryspec.Sort;
import com.ibm.cognos.aurora.qls.query.queryspec.SortKey;

public class PreprocessCount extends SQLQueryRule
{

    public PreprocessCount()
    {
        mName = "Preprocess count set functions.";
        mPassNumbers = new int[]{0};
        mTypes = new int[]{QueryNodeTypeEnum.SET_FUNCTION};
    }
    
    public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment environment)
    {
        XQETrace trace = environment.getTrace();
        if(!hasRelationalDataSource(node))
        {
            traceNodeCondition(false, "Node is not associated with a relational data source.", trace);
            return false;
        }
        ESetFunction fType = ((ISetFunction) node).getFunctionType();
        // All three tests must hold; the child count of 2 guards the getChild(1) call in apply.
        boolean status = (node.getAncestorOfType(QueryNodeTypeEnum.SQLSELECT) != null && 
                         (fType == ESetFunction.TOPCOUNT || fType == ESetFunction.BOTTOMCOUNT) &&
                         node.getNumberChildren() == 2);
        if(status)
            traceNodeCondition(true, "Preprocessing required for count set functions.", trace);
        else
            traceNodeCondition(false, "Preprocessing not required for count set functions.", trace);
        return status;
    }

    public void apply(IXQEQueryNode node, PlanningEnvironment environment)
    {
        XQENodeFactory nodeFactory = environment.getNodeFactory();
        
        IXQEQueryNode setSpec = node.getAncestorOfType(QueryNodeTypeEnum.SETSPEC);
        SortKey sortKey = (SortKey) nodeFactory.createNode(QueryNodeTypeEnum.SORTKEY);
        sortKey.addChild(node.getChild(1).detach());
        // BOTTOMCOUNT gives true, an ascending sort with the smallest values first; TOPCOUNT gives
        // false, a descending sort with the largest first.
        sortKey.setAscending(((ISetFunction)node).getFunctionType() == ESetFunction.BOTTOMCOUNT);
        Sort sortNode = (Sort) nodeFactory.createNode(QueryNodeTypeEnum.SORT);
        sortNode.addChild(sortKey);
        // The Sort is appended as the last child of the nearest SETSPEC ancestor, and the count
        // function itself stays where it is.
        setSpec.addChild(sortNode);   
    }
}
