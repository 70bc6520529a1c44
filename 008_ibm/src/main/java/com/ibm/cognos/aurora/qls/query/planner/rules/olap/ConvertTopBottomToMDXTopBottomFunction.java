/*
 * Turns TOPCOUNT and BOTTOMCOUNT set functions over an OLAP source into an MDX top/bottom node,
 * during a top-down walk in pass 2. passesNodeCondition accepts only those two function types.
 * apply records which of them applies as the operator type on the new node and wraps the current
 * selection in that node. It then moves the old node's count and measure children under it.
 */
package com.ibm.cognos.aurora.qls.query.planner.rules.olap;

import com.ibm.norbevia.aurora.api.query.queryspec.expression.ESetFunction;
import com.ibm.cognos.aurora.core.expert.ast.IXQEQueryNode;
import com.ibm.cognos.aurora.core.expert.ast.XQENodeFactory;
import com.ibm.cognos.aurora.core.expert.inference.PlanningEnvironment;
import com.ibm.cognos.aurora.core.expert.rules.AbstractRule;
import com.ibm.norbevia.aurora.qls.query.planner.QueryNodeTypeEnum;
import com.norbevia.xqe.trace.XQETrace;
import com.ibm.cognos.aurora.qls.query.planner.ast.olap.MDXTopBottomFunction;
import com.ibm.cognos.aurora.qls.query.queryspec.SetFunction;

public class ConvertTopBottomToMDXTopBottomFunction extends OLAPQueryRule
{

    public ConvertTopBottomToMDXTopBottomFunction()
    {
        this.mName = "Convert Top/Bottom Count to the MDX Top/Bottom function";
        this.mPassNumbers = new int[] { 2 };
        this.mTypes = new int[] { QueryNodeTypeEnum.SET_FUNCTION };
        this.mMode = AbstractRule.Mode.TOP_DOWN;
     }

    public boolean passesNodeCondition(IXQEQueryNode query, PlanningEnvironment environment) 
    {
        XQETrace trace = environment.getTrace();
        
        if (!hasOLAPDataSource(query)){
            traceNodeCondition(false, "Node is not associated with an OLAP data source.", trace);
            return false;
        }
        // The cast relies on the rule being applied only to SET_FUNCTION nodes, as listed in
        // mTypes.
        SetFunction setFunctionNode = (SetFunction)query;
        ESetFunction function = setFunctionNode.getFunctionType();
        if (function == ESetFunction.TOPCOUNT || 
            function == ESetFunction.BOTTOMCOUNT)
        {
            traceNodeCondition(true, "The top/bottom function needs to be converted to the MDX Top/Bottom count", trace);
            return true;
        }
        else
        {
            traceNodeCondition(false, "The node is not a top/bottom function.", trace);
            return false;            
        }
    }

    public void apply(IXQEQueryNode query, PlanningEnvironment environment)
    {
        XQENodeFactory nodeFactory = environment.getNodeFactory();
        SetFunction setFunctionNode = (SetFunction) query;
        MDXTopBottomFunction newNode = (MDXTopBottomFunction) nodeFactory.createNode(QueryNodeTypeEnum.MDX_TOPBOTTOM_FUNCTION);
        
        // Each function type maps to the matching operator constant on MDXTopBottomFunction. The
        // default branch cannot be reached for nodes that passed passesNodeCondition.
        switch (setFunctionNode.getFunctionType())
        {
            case TOPCOUNT:
                newNode.setOperatorType(MDXTopBottomFunction.TOPCOUNT);
                break;
            case BOTTOMCOUNT:
                newNode.setOperatorType(MDXTopBottomFunction.BOTTOMCOUNT);
                break;
            default:
                throw new UnsupportedOperationException();
        }
        
        
        //Wrap the original selection with the newNode
        wrapCurrentSelection(query, newNode, nodeFactory);
        
        // The children are read after wrapping, from the original node. Child 0 is taken as the
        // count and child 1 as the measure.
        IXQEQueryNode countNode = query.getChild(0);
        IXQEQueryNode measureNode = query.getChild(1);
        
        // move the countNode and measureNode under top/bottom pseudo function
        countNode.move(newNode);
        // The count is moved before the measure, so the two keep that relative order under the new
        // node.
        measureNode.move(newNode);
    }

}
