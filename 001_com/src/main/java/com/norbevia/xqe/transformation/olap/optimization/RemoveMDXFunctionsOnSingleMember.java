package com.norbevia.xqe.transformation.olap.optimization;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqeqte.QTESharedPassNumbers;

/**
 * Transformation that removes a MDX function applied to a set containing one member.
 */
public final class RemoveMDXFunctionsOnSingleMember extends Transformation
{
    /**
     * Construct a new instance of this transformation.
     * 
     * @param sharedPassNumbers
     *            The pass numbers that can be strategically established
     *            dynamically for all XQE Transformations.
     * 
     */
    public RemoveMDXFunctionsOnSingleMember(QTESharedPassNumbers sharedPassNumbers)
    {
        super(sharedPassNumbers);

        mName = "Remove MDX function when applied on a set containing a single member.";
        mTypes = new int[]
                 { OLAPNodeTypeEnum.MDX_ORDER, 
                   OLAPNodeTypeEnum.MDX_HIERARCHIZE,
                   OLAPNodeTypeEnum.MDX_HEADTAIL_FUNCTION };           
    }

    /**
     * The node referred to by <tt>node</tt> is replaced by its first child.
     *
     * @param node
     *            node (to be transformed) which is of any category.
     * @param environment
     *            Planning environment that the query is being planned in.
     * @see com.norbevia.xqe.query.engine.Transformation#apply(com.norbevia.xqe.ast.IXQEQueryNode,
     *      com.norbevia.xqe.query.engine.PlanningEnvironment)
     */
    public void apply(IXQEQueryNode node, PlanningEnvironment environment)
    {
        // Exchange the node with its first child.
        IXQEQueryNode firstChild = node.detachChild(0);

        node.getParent().exchangeChildNode(node, firstChild, false);
    }

    /**
     * The rule is applied if the node has only one child (or several, for node type 1058) and its first
     * child, looking through a set definition expression, is a set containing a single member.
     *
     * @param node
     *            A reference to a node of the plan.
     * @param environment
     *            Planning environment that the query is being planned in.
     * 
     * @return True if the first child of the given node is a set containing a single member.
     * @see com.norbevia.xqe.query.engine.Transformation#passesNodeCondition(com.norbevia.xqe.ast.IXQEQueryNode,
     *      com.norbevia.xqe.query.engine.PlanningEnvironment)
     */
    public boolean passesNodeCondition(IXQEQueryNode node,
                                       PlanningEnvironment environment)
    {
        XQETrace trace = environment.getTrace();
        // Only type 1058 may keep extra arguments; these are dropped along with the node when it
        // is replaced by its first child.
        if (node.getNumberChildren() == 1 || (node.getNumberChildren() > 1 && node.getType() == OLAPNodeTypeEnum.MDX_ORDER)) // this function can have multiple arguments
        {
            IXQEQueryNode childNode = node.getChild(0);

            // A category 1004 wrapper is looked through once, to test the set it wraps.
            if (childNode.isOfCategory(OLAPNodeTypeEnum.MDX_SET_ALIAS_DEFINITION))
            {
                childNode = childNode.getChild(0);
            }
             
            if (containsSet(childNode) && containsSingleMember(childNode))
            {
                traceNodeCondition(true, "We do not need the MDX function.", trace);
                return true;
            }
        }
        traceNodeCondition(false, "We cannot remove the MDX function.", trace);
        return false;
    }

    private boolean containsSet(IXQEQueryNode childNode) 
    {
        if (childNode.getType() == OLAPNodeTypeEnum.MDX_SET)
        {
            return true;
        }
        return false;
    }

    private boolean containsSingleMember(IXQEQueryNode childNode) 
    {
        if (childNode.getNumberChildren() == 1)
        {
            IXQEQueryNode nextChildNode = childNode.getChild(0);

            // The single child may be matched by category or by exact type 1067.
            if (nextChildNode.isOfCategory(OLAPNodeTypeEnum.MDX_BASE_MEMBER) || nextChildNode.getType() ==  OLAPNodeTypeEnum.MDX_BASE_MEMBER)
            {
                return true;
            }
        }
        return false;
    }
}
