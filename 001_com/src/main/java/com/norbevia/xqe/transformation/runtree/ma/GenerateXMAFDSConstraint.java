/*
 * Replaces an MA FDS constraint node with an executable XMAFDSConstraint in the same position and
 * copies its operation, constraint name and value. The casts are unchecked, unlike the plain
 * constraint transformation's: a missing property is passed on as null, and a property of the
 * wrong type throws ClassCastException. Runs in pass 0 on MA_FDS_CONSTRAINT nodes.
 */
package com.norbevia.xqe.transformation.runtree.ma;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.ma.MANodeTypeEnum;
import com.norbevia.xqe.ast.maExp.MAFDSConstraint;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.runtree.XNodeTypeEnum;
import com.norbevia.xqe.runtree.ma.XMAFDSConstraint;

/**
 * Build FDS constraint tree.
 */
public class GenerateXMAFDSConstraint extends Transformation {

    /**
     * Lower-case property keys read from the source node; "operation" here differs in case from
     * the "Operation" key the block and plain constraints read.
     */
    private static final String PROP_STRING_OPEARATION = "operation";

    private static final String PROP_STRING_CONSTRAINT = "constraint";

    private static final String PROP_STRING_VALUE = "value";

    public GenerateXMAFDSConstraint() {
        mName = "Build FDS constraint tree.";
        mPassNumbers = new int[] { 0 };
        mTypes = new int[] { MANodeTypeEnum.MA_FDS_CONSTRAINT };
    }

    @Override
    public void apply(IXQEQueryNode node, PlanningEnvironment environment) {
        IXQENodeFactory nodeFactory = environment.getNodeFactory();
        XMAFDSConstraint xConstraint = (XMAFDSConstraint) nodeFactory.createXNode(XNodeTypeEnum.XMAFDSCONSTRAINT);

        node.getParent().exchangeChildNode(node, xConstraint, true);

        MAFDSConstraint.Operation oper = (MAFDSConstraint.Operation) node.getPropertyValue(PROP_STRING_OPEARATION);
        xConstraint.setOperation(oper);
        String constraint = (String) node.getPropertyValue(PROP_STRING_CONSTRAINT);
        xConstraint.setConstraint(constraint);
        String value = (String) node.getPropertyValue(PROP_STRING_VALUE);
        xConstraint.setValue(value);
    }
}
