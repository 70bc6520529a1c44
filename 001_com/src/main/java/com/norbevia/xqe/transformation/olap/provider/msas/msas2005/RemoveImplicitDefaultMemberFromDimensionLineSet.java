package com.norbevia.xqe.transformation.olap.provider.msas.msas2005;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.MDXDefaultMember;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.ast.olap.util.MDXHierInfo;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.trace.XQETrace;

/**
 * Removes an implicit default member from a tuple on the dimension line, and
 * the enclosing set when the tuple becomes empty.
 */
public final class RemoveImplicitDefaultMemberFromDimensionLineSet extends YukonTransformation
{
    /**
     * Constructor.
     */
    public RemoveImplicitDefaultMemberFromDimensionLineSet()
    {
        // Runs in pass 46 on nodes of type 1077, which are cast to MDXDefaultMember in the node
        // condition.
        mName = "Remove Implicit Default Members From Dimesnion Line Set";
        mPassNumbers = new int []
                {
                    46
                };
        mTypes = new int []
                {
                    OLAPNodeTypeEnum.MDX_DEFAULTMEMBER
                };
    }

    /**
     * @see IXQETransformation#apply(IXQEQueryNode, PlanningEnvironment)
     */
    @Override
    public void apply(
        IXQEQueryNode targetNode,
        PlanningEnvironment environment)
    {
        // remove the node from its parent
        IXQEQueryNode _parent = targetNode.getParent();
        // Detached first, so the child count below reflects what remains in the tuple.
        _parent.detachChild(targetNode);

        // if the parent tuple is empty,let's remove the set completely.
        if (_parent.getNumberChildren() == 0)
        {
            // The tuple's parent is the set, and the set's parent holds it. Both must exist when
            // the tuple empties.
            IXQEQueryNode _root = _parent.getParent().getParent();
            IXQEQueryNode _set = _parent.getParent();
            _root.detachChild(_set);
        }
    }

    /**
     * @see IXQETransformation#passesNodeCondition(IXQEQueryNode, PlanningEnvironment)
     */
    @Override
    public boolean passesNodeCondition(
        IXQEQueryNode targetNode,
        PlanningEnvironment environment)
    {
        // Get the output trace from the PlanningEnvironment.
        XQETrace trace = environment.getTrace();

        // only nodes on the dimension line are considered
        IXQEQueryNode dimLine =
            targetNode.getAncestorOfType(OLAPNodeTypeEnum.MDX_DIMENSIONLINE);
        if (dimLine == null)
        {
            traceNodeCondition(
                false,
                "The node is not a descendant of the MDXDimensionLine.",
                trace);
            return false;
        }

        // the parent should be a tuple
        if (targetNode.getParent().getType() != OLAPNodeTypeEnum.MDX_TUPLE)
        {
            traceNodeCondition(
                false,
                "The parent node is not an MDXTuple.",
                trace);
            return false;
        }

        // if the node is overriding context - must not remove it
        MDXDefaultMember member = (MDXDefaultMember) targetNode;
        MDXHierInfo hierInfo = member.getContextHierarchyInfo();
        // A context that projects the member's own hierarchy means the member overrides context,
        // so it is kept.
        if (hierInfo.projectsHierarchy(member.getHierarchy()))
        {
            traceNodeCondition(
                false,
                "The node is overriding context and cannot be removed.",
                trace);
            return false;
        }

        traceNodeCondition(
            true,
            "The node is not overriding context and can be removed as it's implicit.",
            trace);
        return true;
    }
}
