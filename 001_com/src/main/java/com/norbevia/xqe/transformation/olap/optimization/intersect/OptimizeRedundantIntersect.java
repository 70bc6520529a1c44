package com.norbevia.xqe.transformation.olap.optimization.intersect;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqeqte.QTESharedPassNumbers;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;

/**
 * Rule to optimize an MDXIntersect having another MDXIntersect applied directly in its second operand, with the same
 * first operand as the MDXIntersect from the second operand.
 *
 */
public final class OptimizeRedundantIntersect extends Transformation {
    //
    // Constructor
    //

    /** Constructor.
     * Initializes instance variables.
     * @param sharedPassNumbers - QTE Shared Pass Numbers
     */
    public OptimizeRedundantIntersect(final QTESharedPassNumbers sharedPassNumbers) {
        super(sharedPassNumbers);
        mName = "Optimize Redundant Intersect";

        mTypes = new int[] {
                OLAPNodeTypeEnum.MDX_INTERSECT
        };
    }

    // QTETransformation
    @Override
    public void apply(final IXQEQueryNode node, final PlanningEnvironment environment) {

        IXQEQueryNode innerMDXIntersect = node.getChild(1);

        // The other child is the remaining set from the inner Intersect.
        // It must be exchanged with the second operand of the MDX Intersect,
        // so since the child detach is shifting all the other children positions
        // we must detach the other child first and then exchange it.
        int otherChildPosition = 0;
        if (node.getChild(0).isSameExpression(innerMDXIntersect.getChild(0))) {
            otherChildPosition = 1;
        }

        // The kept operand is detached from the inner intersect before the exchange, so it has no
        // parent when it is put in the inner intersect's place.
        IXQEQueryNode otherChild = innerMDXIntersect.detachChild(otherChildPosition);

        // The result is A intersect B in place of A intersect (A intersect B) or A intersect (B
        // intersect A).
        node.exchangeChildNode(innerMDXIntersect, otherChild);

        return;
    }

    @Override
    public boolean passesNodeCondition(final IXQEQueryNode node, final PlanningEnvironment environment) {

        XQETrace trace = environment.getTrace();
        if (!node.validateChildCategories()) {
            traceNodeCondition(false, "The operands of the target MDXIntersect node are invalid.", trace);
            return false;
        }

        // Check if the second argument of the intersect is also a mdx intersect node
        if (node.getChild(1).getType() != OLAPNodeTypeEnum.MDX_INTERSECT) {
            traceNodeCondition(
                    false, "The second child of the target MDXIntersect node is not an MDXIntersect node.", trace);
            return false;
        }

        if (!node.getChild(1).validateChildCategories()) {
            traceNodeCondition(false, "The operands of the inner MDXIntersect node are invalid.", trace);
            return false;
        }

        // Check if the first operand is the same expression as one of the inner intersect operands
        if (!node.getChild(0).isSameExpression(node.getChild(1).getChild(0))
                && !node.getChild(0).isSameExpression(node.getChild(1).getChild(1))) {
            traceNodeCondition(
                    false,
                    "The first child of the target MDXIntersect node and a child of the inner MDXIntersect "
                            + "node are not the same expression.",
                    trace);
            return false;
        }

        traceNodeCondition(
                true,
                "The first child of the target MDXIntersect node and a child of the inner MDXIntersect "
                        + "node are the same expression.",
                trace);

        return true;
    }
}
