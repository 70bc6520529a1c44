package com.norbevia.xqe.transformation.v5;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.ast.v5Exp.V5NullIfFunction;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;

/**
 * Sets the "dataType" property value of an instance of the V5NullIfFunction node.
 */
public final class SetV5NullIfFunctionDataTypeProperty extends Transformation {

    /**
     * Constructs an instance of this class.
     */
    public SetV5NullIfFunctionDataTypeProperty() {
        mName = "Set V5NullIfFunction 'dataType' property.";
        mPassNumbers = new int[] { 12 };
        mTypes = new int[] { V5ExpNodeTypeEnum.V5_EXP_NULLIF_FCN };
    }

    /**
     * Sets the "dataType" property of the V5NullIfFunction node.
     */
    public void apply(IXQEQueryNode node, PlanningEnvironment environment) {
        V5NullIfFunction v5NullIfFunction = (V5NullIfFunction)node;
        v5NullIfFunction.setDataTypeProperty();
    }


    /**
     * Determines whether the "dataType" property of the V5NullIfFunction node
     * should be set. The property is set if:
     *    a) the "dataType" property of this node has not been set already; AND
     *    b) the 'datatype' of this node can be determined.
     */
    public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment environment) {
        XQETrace trace = environment.getTrace();
        // 1. Condition (1).
        V5NullIfFunction v5NullIfFunction = (V5NullIfFunction)node;
        // Checking the property first makes the transformation run at most once per node.
        if (v5NullIfFunction.getDataTypeProperty() != null) {
            traceNodeCondition(false, "This node has the 'dataType' property set already.", trace);
            return false;
        }
        // 2. Condition (2).
        if (v5NullIfFunction.getDataType() == null) {
            traceNodeCondition(false, "The 'datatype' of this node cannot be resolved.", trace);
            return false;
        }
        traceNodeCondition(true, "This node doesn't have the 'dataType' property set.", trace);
        return true;
    }
}
