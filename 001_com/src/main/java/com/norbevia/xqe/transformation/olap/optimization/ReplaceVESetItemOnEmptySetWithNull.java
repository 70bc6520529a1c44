package com.norbevia.xqe.transformation.olap.optimization;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.AbstractMDXSet;
import com.norbevia.xqe.ast.olap.MDXSetItem;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqeqte.QTESharedPassNumbers;

/**
 * For a target query with the form :
 * 
 * Value Expression
 * | 
 * MDXSetItem
 * |
 * |_EmptySet
 * |_ <item number>
 * 
 * If is equivalent to replace the target with a call to Null and free up some resources. 
 * 
 */
final public class ReplaceVESetItemOnEmptySetWithNull extends Transformation
{
    /**
     * Constructs the optimization to create a Null node.
     * 
     * @param sharedPassNumbers The set of shared passes the transformation participates in.
     */
    public ReplaceVESetItemOnEmptySetWithNull(final QTESharedPassNumbers sharedPassNumbers)
    {
        super(sharedPassNumbers);

        mName = "Replace Value Expression MDXSetItem On Empty Set With Null";
        // Registered only for node type 1054, so every node reaching apply and passesNodeCondition
        // can be cast to MDXSetItem.
        mTypes = new int [] { OLAPNodeTypeEnum.MDX_SETITEM };
    }

    /*
     * (non-Javadoc)
     * @see com.norbevia.xqe.query.engine.Transformation#apply(com.norbevia.xqe.ast.IXQEQueryNode, com.norbevia.xqe.query.engine.PlanningEnvironment)
     */
    @Override
    public void apply(IXQEQueryNode node, PlanningEnvironment environment)
    {
        final IXQENodeFactory factory = environment.getNodeFactory();

        // Node 1089 stands in for the whole set item, empty set and index alike; the false flag is
        // passed through to exchangeChildNode unchanged.
        node.getParent().exchangeChildNode(node, factory.createNode(OLAPNodeTypeEnum.MDX_NULL), false);
    }

    /*
     * (non-Javadoc)
     * @see com.norbevia.xqe.query.engine.Transformation#passesNodeCondition(com.norbevia.xqe.ast.IXQEQueryNode, com.norbevia.xqe.query.engine.PlanningEnvironment)
     */
    @Override
    public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment environment)
    {
        final XQETrace trace = environment.getTrace();

        // Operands are validated first so that the cast of child 0 to AbstractMDXSet below only
        // runs on a child of the expected category.
        if (node.validateChildCategories() == false)
        {
            traceNodeCondition(false, "The operands of the target MDXSetItem node are invalid.", trace);

            return false;
        }

        // Only a value-expression use may collapse to null; used as a member in a set context, the
        // item is left alone.
        if (((MDXSetItem) node).isValueExpressionOperand() == false)
        {
            traceNodeCondition(false, "The target MDXSetItem node is not used in a value expression context.", trace);

            return false;
        }

        // When this is true, any item number picks from nothing, so the result is null whatever
        // the index is.
        if (((AbstractMDXSet) node.getChild(0)).isEmpty() == false)
        {
            traceNodeCondition(false, "The first operand of the MDXSetItem node will not evaluate to an empty set.", trace);

            return false;
        }

        traceNodeCondition(true, "The target MDXSetItem node is used in a value expression context and the first operand will evaluate to an empty set.", trace);

        return true;
    }
}
