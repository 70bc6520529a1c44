/*
 * Replaces an MA block constraint node with an executable XMABlockConstraint under the same parent
 * and carries over its "Operation" property. It overrides no node condition, so the base
 * Transformation's check decides eligibility for MA_BLOCK_CONSTRAINT nodes in pass 0.
 */
package com.norbevia.xqe.transformation.runtree.ma;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.ma.MANodeTypeEnum;
import com.norbevia.xqe.ast.maExp.MABlockConstraint;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.runtree.XNodeTypeEnum;
import com.norbevia.xqe.runtree.ma.XMABlockConstraint;

public class GenerateXMABlockConstraint extends Transformation {

    private static final String OPERATION = "Operation";

    public GenerateXMABlockConstraint() {
        mName = "Build block constraint tree.";
        mPassNumbers = new int[] { 0 };
        mTypes = new int[] { MANodeTypeEnum.MA_BLOCK_CONSTRAINT };
    }

    @Override
    public void apply(IXQEQueryNode node, PlanningEnvironment environment) {
        IXQENodeFactory nodeFactory = environment.getNodeFactory();
        XMABlockConstraint xConstraint =
            (XMABlockConstraint) nodeFactory.createXNode(XNodeTypeEnum.XMABLOCKCONSTRAINT);

        node.getParent().exchangeChildNode(node, xConstraint, true);

        // Read from the original node after the swap; the cast is unchecked, so a null value
        // passes through to setOperation while a value of another type throws ClassCastException.
        MABlockConstraint.Operation oper =
            (MABlockConstraint.Operation) node.getPropertyValue(OPERATION);
        xConstraint.setOperation(oper);
    }
}
