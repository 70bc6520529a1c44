/*
 * Replaces a V5 aggregate break clause with an MDX for-clause node whose for type is picked from
 * the clause subtype. passesNodeCondition gates apply. A for-report clause must have no children.
 * Any other subtype needs at least one child; every child must be an MDX node of set, member,
 * hierarchy or level category, and a wrong category throws. apply then swaps in the new node, and
 * the clause's children carry over to the MDX node.
 */
package com.norbevia.xqe.transformation.v5exptomdxexp;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.ast.olap.TNodeForClause;
import com.norbevia.xqe.ast.v5Exp.V5AggregateBreakClause;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.olap.XQEOlapUnsupportedQueryException;
import com.norbevia.xqe.transformation.v5tocogmdx.AbstractV5ToCogMDXTransformation;

/**
 * This transformation converts a V5 For clause node into an MDX For clause node.
 * 
 */
public final class ConvertV5ForClause extends AbstractV5ToCogMDXTransformation
{
    /** Constructor. */
    public ConvertV5ForClause()
    {
        mName = "Convert V5 For Clause.";
        // Runs only in pass 3 and only on aggregate break clause nodes.
        mPassNumbers = new int[] { 3 };
        mTypes = new int[] { V5ExpNodeTypeEnum.V5_EXP_AGGREGATE_BREAK_CLAUSE };
    }

    public void apply (IXQEQueryNode v5QueryNode, PlanningEnvironment env)
    {
        IXQENodeFactory factory = env.getNodeFactory();
        IXQEQueryNode targetNode = null;

        // Create corresponding MDX For clause node

        if (((V5AggregateBreakClause)v5QueryNode).getSubType() == V5AggregateBreakClause.SUBTYPE_BREAK_FOR_REPORT) {
            // The for-report subtype maps to "forReport"; the node carries no children, as
            // passesNodeCondition requires.
            targetNode = factory.createNode(OLAPNodeTypeEnum.TNODE_FOR_CLAUSE);
            ((TNodeForClause)targetNode).setForType("forReport");
        }
        else if (((V5AggregateBreakClause)v5QueryNode).getSubType() == V5AggregateBreakClause.SUBTYPE_BREAK_FOR_ALL){
            targetNode = factory.createNode(OLAPNodeTypeEnum.TNODE_FOR_CLAUSE);
            ((TNodeForClause)targetNode).setForType("forAll");
        }
        else if (((V5AggregateBreakClause)v5QueryNode).getSubType() == V5AggregateBreakClause.SUBTYPE_BREAK_FOR_ANY){
            targetNode = factory.createNode(OLAPNodeTypeEnum.TNODE_FOR_CLAUSE);
            ((TNodeForClause)targetNode).setForType("forAny");
        	 }
        else {
            // Any subtype other than the three named ones falls back to the plain "for" type.
            targetNode = factory.createNode(OLAPNodeTypeEnum.TNODE_FOR_CLAUSE);
            ((TNodeForClause)targetNode).setForType("for");
        }
            
        
        // swap v5 For clause node with mdx For clause node, because child (if exists)
        // is common to v5 and MDX.
        ((V5AggregateBreakClause) v5QueryNode).exchange(targetNode, true);
    }


    public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment env)
    {
        XQETrace trace = env.getTrace ();

        // A for-report clause is accepted only with an empty child list; on success it returns
        // true without writing the trace message at the end of the method.
        if (((V5AggregateBreakClause)node).getSubType() == V5AggregateBreakClause.SUBTYPE_BREAK_FOR_REPORT) {

            // Direct empty tag
            if (node.getNumberChildren() != 0)
            {
                traceNodeCondition(false, "The sub type of the target V5AggregateBreakClause node is SUBTYPE_BREAK_FOR_REPORT and the node does not have an empty child list.", trace);
                return false;
            }
            return true;
        }
        else {        
            // Empty child list and non MDX child
            if ((node.getNumberChildren() == 0) || node.getChildrenOfCategory (OLAPNodeTypeEnum.ABSTRACT_MDX_NODE).length != node.getNumberChildren()) {
                // Also rejects when some child is not an MDX node. For example, with three
                // children of which two are MDX nodes, the category count is 2, not 3, so the
                // condition fails.
                traceNodeCondition(false, "The target V5AggregateBreakClause node either has no child nodes  or at least one of the child nodes is not an AbstractMDXNode.", trace);
                return false;
            }

            // Every child must be of one of the supported categories
            for (int i=0; i<node.getNumberChildren(); i++) {
                IXQEQueryNode child = node.getChild(i);
                if (!((child.isOfCategory(OLAPNodeTypeEnum.ABSTRACT_MDX_SET)) ||
                      (child.isOfCategory(OLAPNodeTypeEnum.ABSTRACT_MDX_MEMBER)) ||
                      (child.isOfCategory(OLAPNodeTypeEnum.ABSTRACT_MDX_HIERARCHY)) ||
                      (child.isOfCategory(OLAPNodeTypeEnum.ABSTRACT_MDX_LEVEL)))) {
                    // An MDX child of any other category throws instead of returning false, so the
                    // failure reaches the caller rather than leaving the node unconverted.
                    throw new  XQEOlapUnsupportedQueryException(XQEMessageKeys.PLN_UnsuppFORExpr);
                }
            }
        }

        // Reached only by subtypes other than for-report whose children all passed both checks.
        traceNodeCondition(true, "The transformation can be applied to the target V5AggregateBreakClause node.", trace);
        return true;
    }
}
