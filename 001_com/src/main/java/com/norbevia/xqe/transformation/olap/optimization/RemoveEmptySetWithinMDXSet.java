package com.norbevia.xqe.transformation.olap.optimization;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.AbstractMDXSet;
import com.norbevia.xqe.ast.olap.BaseHierarchy;
import com.norbevia.xqe.ast.olap.MDXSet;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.ast.olap.util.MDXHierInfo;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqeqte.QTESharedPassNumbers;

/**
 * Transformation that removes an empty set within an MDXSet of two or more
 * operands. If all children of the node are empty sets, then replace the set
 * with an empty set bound to the projected hierarchy of the target set.
 */
public final class RemoveEmptySetWithinMDXSet extends Transformation
{
    /**
     * Construct a new instance of this transformation.
     * 
     * @param sharedPassNumbers
     *            The pass numbers that can be strategically established
     *            dynamically for all XQE Transformations.
     * 
     */
    public RemoveEmptySetWithinMDXSet(QTESharedPassNumbers sharedPassNumbers)
    {
        super(sharedPassNumbers);

        mName = "Remove empty set within MDXSet";
        mTypes = new int[]
        { OLAPNodeTypeEnum.MDX_SET };
    }

    /**
     * Removes every empty set child of the target set. If no child remains,
     * the target set is replaced by an empty set bound to its projected
     * hierarchy.
     * 
     * @param node
     *            An MDX set node with an empty set and at least one nonempty
     *            set.
     * @param environment
     *            Planning environment that the query is being planned in.
     * @see com.norbevia.xqe.query.engine.Transformation#apply(com.norbevia.xqe.ast.IXQEQueryNode,
     *      com.norbevia.xqe.query.engine.PlanningEnvironment)
     */
    public void apply(IXQEQueryNode node, PlanningEnvironment environment)
    {
        MDXSet mdxSet = (MDXSet)node;
        // Read before any children are detached, because the replacement empty set below is bound
        // to this projected hierarchy.
        MDXHierInfo hierInfo = mdxSet.getHierarchyInfo();

        // Starting true runs the scan at least once; each pass detaches at most one empty child
        // and then rescans from the front.
        boolean foundEmptySet = true;
        while (foundEmptySet)
        {
            foundEmptySet = false;

            for (int childIdx = 0; childIdx < node.getNumberChildren(); childIdx++)
            {
                IXQEQueryNode childNode = node.getChild(childIdx);
                // Like passesNodeCondition, this scan skips type 1027 children, so only empty
                // AbstractMDXSet children of other types are detached here.
                if ( childNode.isOfCategory(OLAPNodeTypeEnum.ABSTRACT_MDX_SET)
                     && childNode.getType() != OLAPNodeTypeEnum.COGMDX_GROUP
                     && ((AbstractMDXSet)childNode).isEmpty())
                {
                    node.detachChild(childIdx);
                    foundEmptySet = true;
                    // Detaching shifts the later children down one index, so the scan restarts
                    // instead of continuing with a stale index.
                    break;
                }
            }
        }

        // make sure there is a child node
        if (node.getNumberChildren() == 0)
        {
            IXQENodeFactory nodeFactory = environment.getNodeFactory();
            AbstractMDXSet emptySet = (AbstractMDXSet)nodeFactory.createNode(OLAPNodeTypeEnum.COGMDX_EMPTYSET);
            BaseHierarchy mdxBaseHierarchy = (BaseHierarchy)nodeFactory.createNode(OLAPNodeTypeEnum.MDX_BASE_HIERARCHY);
            mdxBaseHierarchy.bind(hierInfo.getProjectedHierarchy(0));
            emptySet.addChild(mdxBaseHierarchy);
            // The target node is swapped out of its parent, so it must already have a parent.
            node.getParent().exchangeChildNode(node, emptySet);
        }
    }

    /**
     * Checks to determine whether the MDXSet contains an empty set among the
     * other child nodes. The transformation only can be applied if the child
     * categories are valid, there are two or more child nodes, no descendant
     * is a set alias definition, and the children include an empty set and a
     * child which is not an empty set.
     * 
     * @param node
     *            The node subject to the transformation (must be castable to a
     *            {@link MDXSet}.
     * @param environment
     *            Planning environment that the query is being planned in.
     * @return True if the node is a MDXSet with 2 or more children with empty
     *         set and at least one nonempty set among its children.
     */
    public boolean passesNodeCondition(IXQEQueryNode node,
                                       PlanningEnvironment environment)
    {
        XQETrace trace = environment.getTrace();
        if (!node.validateChildCategories())
        {
            traceNodeCondition(false, "The operands of the target MDXSet node are invalid.", trace);
            return false;
        }
        else if (node.getNumberChildren() < 2)
        {
            traceNodeCondition(false, "The target node has less than 2 children.", trace);
            return false;
        }
        else if ( node.getDescendantsOfType(OLAPNodeTypeEnum.MDX_SET_ALIAS_DEFINITION, false).length > 0)
        {
            traceNodeCondition(false, "The target node has a descendant which is a set alias definition.", trace);
            return false;
        }

        boolean foundEmptySet = false;
        boolean foundNonEmptySet = false;

        for (int childIdx = 0; childIdx < node.getNumberChildren(); childIdx++)
        {
            IXQEQueryNode childNode = node.getChild(childIdx);
            // Type 1027 children count as nonempty here even when isEmpty() is true, so they alone
            // never make the condition pass.
            if ( childNode.isOfCategory(OLAPNodeTypeEnum.ABSTRACT_MDX_SET)
                 && childNode.getType() != OLAPNodeTypeEnum.COGMDX_GROUP
                 && ((AbstractMDXSet)childNode).isEmpty())
            {
                foundEmptySet = true;
            }
            else
            {
                foundNonEmptySet = true;
            }
        }

        // Both flags are needed: all-empty or all-nonempty operands leave this rule unapplied.
        if (foundEmptySet && foundNonEmptySet)
        {
            traceNodeCondition(true, "The is a child of the target MDXSet node which is an"
                                     + " empty set and a child which is not an empty set.", trace);
            return true;
        }

        // This message is also traced when every child is empty.
        traceNodeCondition(false, "None of the child nodes of the target MDXSet node is an empty set.", trace);
        return false;
    }
}
