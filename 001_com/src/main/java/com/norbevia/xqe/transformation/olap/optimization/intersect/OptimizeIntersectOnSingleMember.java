/*
 * Simplifies an intersect of a base level's Members call with a set holding one base member.
 * Either operand may be a named set reference, in which case the first child of its definition is
 * inspected in place of the reference. passesNodeCondition accepts the pair in either order. apply
 * keeps the member operand in the intersect's place and drops the level operand. It then empties
 * the member side when the member's level does not match the level's projected levels.
 */
package com.norbevia.xqe.transformation.olap.optimization.intersect;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.BaseLevel;
import com.norbevia.xqe.ast.olap.BaseMember;
import com.norbevia.xqe.ast.olap.MDXNamedSetReference;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.ast.olap.util.MDXLevelInfo;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqeqte.QTESharedPassNumbers;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;

/**
 * Rule to Optimize MDXInstersect on a single member
 *
 */
public final class OptimizeIntersectOnSingleMember extends Transformation {
    //
    // Constructor
    //

    /** Constructor.
     * Initializes instance variables.
     * @param sharedPassNumbers - QTE Shared Pass Numbers
     */
    public OptimizeIntersectOnSingleMember (final QTESharedPassNumbers sharedPassNumbers) {
        super(sharedPassNumbers);
        mName = "Replace MDX INTERSECT of a level with a single member.";

        mTypes = new int[] {
                OLAPNodeTypeEnum.MDX_INTERSECT
        };
    }

    // QTETransformation
    @Override
    public void apply(final IXQEQueryNode node, final PlanningEnvironment environment) {

        IXQEQueryNode operand0 = node.getChild(0);
        IXQEQueryNode operand1 = node.getChild(1);
        IXQEQueryNode children0 = operand0;
        IXQEQueryNode children1 = operand1;

        // Only the inspected nodes are resolved through the definition; operand0 and operand1
        // still hold the references, which are what gets detached or replaced.
        if (children0.getType() == OLAPNodeTypeEnum.MDX_NAMED_SET_REFERENCE) {
            children0 = ((MDXNamedSetReference)children0).getDefinition().getChild(0);
        }
        if (children1.getType() == OLAPNodeTypeEnum.MDX_NAMED_SET_REFERENCE) {
            children1 = ((MDXNamedSetReference)children1).getDefinition().getChild(0);
        }

        IXQEQueryNode levelExpression = children0;
        IXQEQueryNode levelExpElement = children1;
        IXQEQueryNode levelOperand = operand0;
        IXQEQueryNode elementOperand = operand1;

        // Roles follow the resolved first operand: if it is a set, it is the member side. Example:
        // Intersect({m}, L.Members) gives levelOperand = operand1 and elementOperand = operand0.
        if (children0.getType() == OLAPNodeTypeEnum.MDX_SET) {
            levelExpression = children1;
            levelExpElement = children0;
            levelOperand = operand1;
            elementOperand = operand0;
        }

        // The condition guaranteed these shapes: the Members node's first child is a base level
        // and the set's only child is a base member.
        IXQEQueryNode baseLevel = levelExpression.getChild(0);
        IXQEQueryNode baseMember = levelExpElement.getChild(0);

        // The level operand is dropped and the member operand replaces the intersect whatever the
        // level check below finds.
        node.detachChild(levelOperand);
        node.extract();

        // The level and member nodes were captured before the rewrite, so their level info is
        // still read here after the level operand has been detached.
        MDXLevelInfo baseLevelInfo = ((BaseLevel) baseLevel).getLevelInfo();
        MDXLevelInfo baseMemberExprInfo = ((BaseMember) baseMember).getLevelInfo();

        // When the member is not on the intersected level, it is removed, leaving an empty member
        // set. A shared named set definition is not changed; an empty set replaces its reference.
        if (!baseLevelInfo.compareProjectedLevels(baseMemberExprInfo)) {
            // Identity holds only when the member operand was a plain set, not a named set
            // reference; then the member is detached and the set is left empty, otherwise a new
            // empty MDX_SET takes the reference's place.
            if (elementOperand == levelExpElement) {
                levelExpElement.detachChild(baseMember);
            } else {
                elementOperand.exchange(environment.getNodeFactory().createNode(OLAPNodeTypeEnum.MDX_SET), false);
            }
        }
    }

    @Override
    public boolean passesNodeCondition(final IXQEQueryNode node, final PlanningEnvironment environment) {

        XQETrace trace = environment.getTrace();
        boolean status = false;

        IXQEQueryNode[] children = node.getChildren();

        // Only two-operand intersects qualify; any other child count leaves status false.
        if (children.length == 2) {
            IXQEQueryNode children0 = children[0];
            IXQEQueryNode children1 = children[1];

            // Resolved the same way as in apply, so both methods inspect the same nodes.
            if (children0.getType() == OLAPNodeTypeEnum.MDX_NAMED_SET_REFERENCE) {
                children0 = ((MDXNamedSetReference) children0).getDefinition().getChildren()[0];
            }
            if (children1.getType() == OLAPNodeTypeEnum.MDX_NAMED_SET_REFERENCE) {
                children1 = ((MDXNamedSetReference) children1).getDefinition().getChildren()[0];
            }

            if (children0.getType() == OLAPNodeTypeEnum.MDX_MEMBERS &&
                    children1.getType() == OLAPNodeTypeEnum.MDX_SET) {

                IXQEQueryNode baseLevel = children0.getChildren()[0];
                // The set must hold exactly one child; an empty set or one with two or more
                // members fails this test.
                if (children1.getNumberChildren() == 1 && baseLevel.getType() == OLAPNodeTypeEnum.MDX_BASE_LEVEL) {
                    IXQEQueryNode baseMember = children1.getChildren()[0];
                    if (baseMember.getType() == OLAPNodeTypeEnum.MDX_BASE_MEMBER) {
                        status = true;
                        traceNodeCondition(
                                status,
                                "INTERSECT members from a level with a base member on this level.",
                                trace);
                    }
                }
            } else if (children1.getType() == OLAPNodeTypeEnum.MDX_MEMBERS &&
                    children0.getType() == OLAPNodeTypeEnum.MDX_SET) {

                IXQEQueryNode baseLevel = children1.getChildren()[0];
                if (children0.getNumberChildren() == 1 && baseLevel.getType() == OLAPNodeTypeEnum.MDX_BASE_LEVEL) {
                    IXQEQueryNode baseMember = children0.getChildren()[0];
                    if (baseMember.getType() == OLAPNodeTypeEnum.MDX_BASE_MEMBER) {
                        status = true;
                        traceNodeCondition(
                                status,
                                "INTERSECT a base member from a level with members from that level.",
                                trace);
                    }
                }
            }
        }
        // Every rejected path, however deep it failed, ends in this one failure trace.
        if (!status) {
            traceNodeCondition(
                    status,
                    "Do not INTERSECT members from a level with a base member on this level.",
                    trace);
        }

        return status;
    }
}
