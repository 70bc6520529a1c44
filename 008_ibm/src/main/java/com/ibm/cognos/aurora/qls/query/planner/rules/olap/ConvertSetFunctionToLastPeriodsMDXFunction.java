/*
 * Rewrites a LASTPERIODS set function over an OLAP source into an MDX LastPeriods node, during a
 * top-down walk in pass 2. passesNodeCondition accepts OLAP-backed SetFunction nodes whose
 * function type is LASTPERIODS. apply first replaces the current selection with the new node and
 * then reads the old node's children. The old node's constant child moves under the new node,
 * followed by a base member built from the single context member. The result is
 * LastPeriods(constant, member).
 */
package com.ibm.cognos.aurora.qls.query.planner.rules.olap;

import com.ibm.cognos.aurora.api.model.IMember;
import com.ibm.norbevia.aurora.api.query.queryspec.expression.ESetFunction;
import com.ibm.norbevia.aurora.api.query.queryspec.expression.IQuerySpecAttributeValue;
import com.ibm.cognos.aurora.core.expert.ast.IXQEQueryNode;
import com.ibm.cognos.aurora.core.expert.ast.XQENodeFactory;
import com.ibm.cognos.aurora.core.expert.inference.PlanningEnvironment;
import com.ibm.cognos.aurora.core.expert.rules.AbstractRule;
import com.ibm.norbevia.aurora.qls.query.planner.QueryNodeTypeEnum;
import com.norbevia.xqe.trace.XQETrace;
import com.ibm.cognos.aurora.qls.query.planner.ast.olap.BaseMember;
import com.ibm.cognos.aurora.qls.query.planner.ast.olap.MDXLastPeriods;
import com.ibm.cognos.aurora.qls.query.queryspec.SetFunction;

public class ConvertSetFunctionToLastPeriodsMDXFunction extends OLAPQueryRule
{

    public ConvertSetFunctionToLastPeriodsMDXFunction()
    {
        this.mName = "Convert time periods related functions to the MDX LastPeriods function";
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
        // mTypes. Any other node class would fail here with a ClassCastException.
        SetFunction setFunctionNode = (SetFunction)query;
        ESetFunction function = setFunctionNode.getFunctionType();
        if (function == ESetFunction.LASTPERIODS)
        {
            traceNodeCondition(true, "The relative time functions need to be converted to the MDX LastPeriods", trace);
            return true;
        }else
        {
            traceNodeCondition(false, "The node is not a relative time.", trace);
            return false;            
        }
    }

    public void apply(IXQEQueryNode query, PlanningEnvironment environment)
    {
        XQENodeFactory nodeFactory = environment.getNodeFactory();
        MDXLastPeriods newNode = (MDXLastPeriods)nodeFactory.createNode(QueryNodeTypeEnum.MDX_LASTPERIODS);
        //Replace query with newNode
        replaceCurrentSelection(query, newNode, nodeFactory);
        // The children are still read from the original node after the replacement. Child 0
        // becomes the new node's first child, and child 1 is used only to validate the shape of
        // the tree.
        IXQEQueryNode constant = query.getChild(0);
        IXQEQueryNode attrValueNode = query.getChild(1);
        // The second child is expected to be an attribute value; anything else here is treated
        // as an invalid tree.
        if (!(attrValueNode instanceof IQuerySpecAttributeValue))
        {
            throw new IllegalStateException();
        }
        // The context gives the member that the last periods are counted back from.
        SetFunction setFunctionNode = (SetFunction)query;
        IMember[] context = setFunctionNode.getContext();
        // Exactly one context member is required. A null array, an empty array or, for example,
        // two members from two dimensions all throw, and this happens after the selection has
        // already been replaced.
        if (context == null || context.length != 1)
        {
            //the current context member with multiple dimensions is not supported.
            throw new UnsupportedOperationException();
        }
        // With a context member whose unique name is U, the new node ends up with children
        // (constant, BaseMember U), in that order.
        String lun = context[0].getUniqueName();
        BaseMember memberNode = (BaseMember)nodeFactory.createNode(QueryNodeTypeEnum.MDX_BASE_MEMBER);
        memberNode.setMemberUniqueName(lun);
        //Make the constant as a first child of the newNode.
        constant.move(newNode);
        //Add the member to newNode as a second child.
        newNode.addChild(memberNode);
    }
}
