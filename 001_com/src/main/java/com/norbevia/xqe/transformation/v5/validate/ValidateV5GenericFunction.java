package com.norbevia.xqe.transformation.v5.validate;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.ast.v5Exp.V5GenericFunction;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.transformation.olap.XQEOlapUnsupportedQueryException;

/**
 * Validate The Sub-type Of V5GenericFunction Nodes.
 * <p>
 * This transformation has no processing associated with its invocation.
 * <p>
 * The transform condition rejects a V5GenericFunction whose sub-type is 0.
 */
public final class ValidateV5GenericFunction
    extends Transformation
{
    /**
     * Construct this transformation.
     */

    public ValidateV5GenericFunction()
    {
        mName = "Validate The Sub-type Of V5GenericFunction Nodes."; //$NON-NLS-1$
        mPassNumbers = new int[]{2};
        mTypes = new int[]{V5ExpNodeTypeEnum.V5_EXP_GENERIC_FCN};
    }

    /**
     * Apply transformation to given node.
     */
    @Override
    public void apply(
        IXQEQueryNode node,
        PlanningEnvironment environment)
    {
        // Nothing to apply.  The error is thrown in passes condition ...
    }

    /**
     * Throws if the sub-type of the generic function is 0; otherwise never passes.
     */
    @Override
    public boolean passesNodeCondition(
        IXQEQueryNode node,
        PlanningEnvironment environment)
    {
        // The check lives in the condition because it throws straight away; a sub-type of 0 is
        // rejected and reported with the function's name.
        if (((V5GenericFunction)node).getSubType() == V5GenericFunction.SUBTYPE_UNKNOWN)
        {
            throw new XQEOlapUnsupportedQueryException(XQEMessageKeys.PLN_TemporarilyUnsupportedFeature,
                ((V5GenericFunction)node).getName());
        }
        // This always returns false, so apply never runs and any other sub-type passes through
        // unchanged.
        return false;
    }

}
