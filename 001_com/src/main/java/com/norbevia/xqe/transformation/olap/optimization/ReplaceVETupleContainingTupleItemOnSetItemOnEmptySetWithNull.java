/*
 * Replaces a value-expression MDXTuple whose parent is an MDXValue with an MDXNull node when one
 * of the tuple's children is an MDXTupleItem over an MDXSetItem whose first operand is an empty
 * set. passesNodeCondition checks the tuple's context, its parent's type and its operands, then
 * scans its children for that pattern. apply relies on those checks: it swaps out the tuple's
 * parent, not the tuple, so the Null takes the MDXValue's slot in the grandparent.
 */
package com.norbevia.xqe.transformation.olap.optimization;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.AbstractMDXSet;
import com.norbevia.xqe.ast.olap.MDXTuple;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqeqte.QTESharedPassNumbers;

/**
 * This optimizes the following example from this:
 * 
 * MDXValue
 *    |
 * ValueExpression
 *    |
 *   Tuple
 *    |______ TupleItem         
 *                |
 *                SetItem
 *                   |__ EmptySet
 *                   |__ <item number>    
 * 
 * To this:
 * 
 * MDXValue
 *    |
 *   Null
 * 
 */
final public class ReplaceVETupleContainingTupleItemOnSetItemOnEmptySetWithNull extends Transformation
{
    /**
     * Constructs the optimization to create a Null node.
     * 
     * @param sharedPassNumbers The set of shared passes the transformation participates in.
     */
    public ReplaceVETupleContainingTupleItemOnSetItemOnEmptySetWithNull(final QTESharedPassNumbers sharedPassNumbers)
    {
        super(sharedPassNumbers);

        mName = "Replace Value Expression Tuple Containing MDXTupleItem On MDXSetItem On Empty Set With Null";
        // The engine offers only MDX_TUPLE nodes to this transformation, so the casts to MDXTuple
        // below rely on this registration.
        mTypes = new int [] { OLAPNodeTypeEnum.MDX_TUPLE };
    }

    /*
     * (non-Javadoc)
     * @see com.norbevia.xqe.query.engine.Transformation#apply(com.norbevia.xqe.ast.IXQEQueryNode, com.norbevia.xqe.query.engine.PlanningEnvironment)
     */
    @Override
    public void apply(IXQEQueryNode node, PlanningEnvironment environment)
    {
        final IXQENodeFactory factory = environment.getNodeFactory();

        // The node replaced is the MDXValue parent, which drops the whole value expression; this
        // is correct only because passesNodeCondition confirmed the parent type first.
        node.getParent().getParent().exchangeChildNode(node.getParent(), factory.createNode(OLAPNodeTypeEnum.MDX_NULL), false);
    }

    /*
     * (non-Javadoc)
     * @see com.norbevia.xqe.query.engine.Transformation#passesNodeCondition(com.norbevia.xqe.ast.IXQEQueryNode, com.norbevia.xqe.query.engine.PlanningEnvironment)
     */
    @Override
    public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment environment)
    {
        final XQETrace trace = environment.getTrace();

        if (((MDXTuple) node).isValueExpressionOperand() == false)
        {
            traceNodeCondition(false, "The target MDXTuple node is not used in a value expression context.", trace);

            return false;
        }

        // Without this check apply would replace whatever node sits above the tuple, not an
        // MDXValue.
        if ((node.getParent().getType() != OLAPNodeTypeEnum.MDX_VALUE))
        {
            traceNodeCondition(false, "The parent node of the target MDXTuple node is not an MDXValue node.", trace);

            return false;
        }

        // The tuple's operands are validated before any child or grandchild is read in the loop
        // below.
        if (node.validateChildCategories() == false)
        {
            traceNodeCondition(false, "The operands of the target MDXTuple node are invalid.", trace);

            return false;
        }

        // The scan stops at the first matching child, so one empty-set item is enough. Example:
        // for children (member, TupleItem(SetItem(EmptySet, 0))), i=0 fails the type test and i=1
        // matches, giving true.
        for (int i = 0; i < node.getNumberChildren(); i++)
        {
            // The && chain short-circuits, so each getChild(0) is reached only after the type and
            // category checks of the level above have passed; the final cast depends on the
            // SetItem's first operand being an AbstractMDXSet.
            if (node.getChild(i).getType() == OLAPNodeTypeEnum.MDX_TUPLEITEM
                && node.getChild(i).validateChildCategories() == true
                && node.getChild(i).getChild(0).getType() == OLAPNodeTypeEnum.MDX_SETITEM 
                && node.getChild(i).getChild(0).validateChildCategories() == true
                && ((AbstractMDXSet) node.getChild(i).getChild(0).getChild(0)).isEmpty() == true)
            {
                traceNodeCondition(true, "The target MDXTuple node contains an MDXTupleItem expression applied to an MDXSetItem expression applied to an empty set.", trace);

                return true;
            }
        }
 
        // Reached only when no child matched, which leaves the tuple unchanged.
        traceNodeCondition(false, "The target MDXTupleItem node is used in a value expression context and the first operand is an MDXSetItem node on an empty set.", trace);

        return false;
    }
}
