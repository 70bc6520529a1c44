package com.norbevia.xqe.transformation.olap.optimization;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.AbstractMDXSet;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;

/**
 * For queries with the form:
 * 
 * MDXValue
 *    |
 * Value Expression
 *    |
 *  Tuple Item 
 *    |___ SetItem
 *             |__ EmptySet
 *             |__ <pos>
 * 
 * Will be replace by :
 * 
 * MDXValue
 *    |
 *  Value Expression
 *     |
 *   Null 
 * 
 */
final public class ReplaceVETupleItemOnSetItemOnEmptySetWithNull extends Transformation
{
    /**
     * Constructs the optimization to create a Null node.
     */
    public ReplaceVETupleItemOnSetItemOnEmptySetWithNull()
    {
        super();

        mName = "Replace Value Expression MDXTupleItem On MDXSetItem On Empty Set With Null";
        // Fixed pass 41 rather than shared passes; only nodes of type 1055 are offered.
        mPassNumbers = new int [] { 41 };
        mTypes = new int [] { OLAPNodeTypeEnum.MDX_TUPLEITEM };
    }

    /*
     * (non-Javadoc)
     * @see com.norbevia.xqe.query.engine.Transformation#apply(com.norbevia.xqe.ast.IXQEQueryNode, com.norbevia.xqe.query.engine.PlanningEnvironment)
     */
    @Override
    public void apply(IXQEQueryNode node, PlanningEnvironment environment)
    {
        final IXQENodeFactory factory = environment.getNodeFactory();

        // Only the tuple item is swapped for Null; the MDXValue and value expression above it are
        // kept.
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
        
        if (node.validateChildCategories() == false)
        {
            traceNodeCondition(false, "The operands of the target MDXTupleItem node are invalid.", trace);

            return false;
        }

        // We have to be careful we don't dramatically change the layout, or cause an extra (Null) member to be added to the axis
        // if the query is in the context of a set creator.  Since we don't have an a priori cheap way to prune sets from individual
        // members, we have to punt in this case.

        if (node.getParent().isOfCategory(OLAPNodeTypeEnum.ABSTRACT_MDX_SET))
        {
            traceNodeCondition(false, "The parent node of the target MDXTupleItem node is an abstract mdx set.", trace);

            return false;
        }
        else if ((node.getParent().isOfCategory(OLAPNodeTypeEnum.ABSTRACT_MDX_TUPLE)) && (node.getParent().getParent().isOfCategory(OLAPNodeTypeEnum.ABSTRACT_MDX_SET)))
        {
            traceNodeCondition(false, "The parent node of the target MDXTupleItem is an abstract mdx tuple and its grand parent is an abstract mdx set.", trace);

            return false;
        }

        // Only MDXSetItem operands are handled; the cast below depends on this check and the next
        // one.
        if (node.getChild(0).getType() != OLAPNodeTypeEnum.MDX_SETITEM)
        {
            traceNodeCondition(false, "The first operand of the target MDXTupleItem node is not an MDXSetItem node.", trace);

            return false;
        }

        if (node.getChild(0).validateChildCategories() == false)
        {
            traceNodeCondition(false, "The operands of the MDXSetItem node are invalid.", trace);

            return false;
        }

        if (((AbstractMDXSet)node.getChild(0).getChild(0)).isEmpty() == false)
        {
            traceNodeCondition(false, "The first operand of the MDXSetItem node will not evaluate to an empty set.", trace);

            return false;
        }

        traceNodeCondition(true, "The target MDXTupleItem node is used in a value expression context and the first operand is an MDXSetItem node on an empty set.", trace);

        return true;
    }
}
