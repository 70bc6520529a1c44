/*
 * Removes an intersect whose two operands are the same expression and keeps the first operand.
 * passesNodeCondition checks the child categories and then isSameExpression. apply drops the
 * second operand, adds Distinct when the intersect lacks ALL and the first operand projects
 * duplicates, and extracts the node so the first operand or its Distinct wrapper replaces it.
 */
package com.norbevia.xqe.transformation.olap.optimization.intersect;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.XQENodeFactory;
import com.norbevia.xqe.ast.olap.AbstractMDXSet;
import com.norbevia.xqe.ast.olap.MDXIntersect;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqeqte.QTESharedPassNumbers;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;

/**
 * Rule to Optimize MDXIntersect on the same sets.
 *
 */
public final class OptimizeIntersectOnSameExpression extends Transformation {
    //
    // Constructor
    //

    /** Constructor.
     * Initializes instance variables.
     * @param sharedPassNumbers - QTE Shared Pass Numbers
     */
    public OptimizeIntersectOnSameExpression (final QTESharedPassNumbers sharedPassNumbers) {
        super(sharedPassNumbers);
        mName = "Optimize MDXIntersect when the both sets are the same expression.";

        mTypes = new int[] {
                OLAPNodeTypeEnum.MDX_INTERSECT
        };
    }

    // QTETransformation
    @Override
    public void apply(final IXQEQueryNode node, final PlanningEnvironment environment) {

        XQENodeFactory factory = environment.getNodeFactory();

        boolean useDistinct = false;

        // Example: without ALL, a first operand projecting {A, A, B} becomes Distinct of that set;
        // with ALL it is kept as is, duplicates included.
        if (!((MDXIntersect) node).getAll()) {
            // Check if adding a distinct is necessary
            if (((AbstractMDXSet)node.getChild(0)).projectsDuplicates()) {
                useDistinct = true;
            }
        }
        // Remove right operand
        node.detachSecondChild();

        // Distinct goes between the intersect and its remaining child, so the extract below lifts
        // the Distinct node into the intersect's place.
        if (useDistinct) {
            node.getChild(0).insertParent(factory.createNode(OLAPNodeTypeEnum.MDX_DISTINCT));
        }
        // Replace node by its first child
        node.extract();
        return;
    }

    @Override
    public boolean passesNodeCondition(final IXQEQueryNode node, final PlanningEnvironment environment) {

        XQETrace trace = environment.getTrace();
        if (!node.validateChildCategories()) {
            traceNodeCondition(false, "The operands of the target MDXIntersect node are invalid.", trace);
            return false;
        }

        if (node.getChild(0).isSameExpression(node.getChild(1))) {
            traceNodeCondition(true, "The MDXIntersect operands are the same expression.", trace);
            return true;
        }
        traceNodeCondition(false, "The MDXIntersect operands are not the same expression.", trace);

        return false;
    }
}
