package com.norbevia.xqe.transformation.v5.binding;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.bibushandler.BindErrorsDuringValidateException;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqeqte.QTEAbstractTransformation;

/**
 * 
 * Throws exception if there are invalid query items or query items not bound 
 * to the model. 
 * 
 * This transform is effective only during 'validate' operations.
 */
public class ThrowExceptionForInvalidQueryItems extends Transformation {

    /**
     * @param passNumbers
     *            -- pass number at which this transformation will be applied.
     */
    public ThrowExceptionForInvalidQueryItems(int[] passNumbers) {
        mName = "Throw exception if there are any invalid query items.";
        mPassNumbers = passNumbers;
        mTypes = new int[] { V5ExpNodeTypeEnum.V5_EXP_MULTIPART_IDENTIFIER };
        // Runs only in the initial iteration, so the exception is raised at most once per planning
        // request.
        mApplicableIterations = QTEAbstractTransformation.ApplicableIterations.INITIAL;
    }

    /**
     * @see com.norbevia.xqe.query.engine.Transformation#apply(com.norbevia.xqe.ast.IXQEQueryNode,
     *      com.norbevia.xqe.query.engine.PlanningEnvironment)
     */
    @Override
    public void apply(IXQEQueryNode node, PlanningEnvironment environment) {
        // Any node that reaches apply aborts planning; the node itself is not inspected.
        throw new BindErrorsDuringValidateException();
    }

    /**
     * Returns true only for validate requests other than 'validateAll'.
     */
    @Override
    public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment environment) {
        // "validateAll" is excluded before the general validate check, so that operation never
        // fails on invalid query items.
        if ("validateAll".equals(environment.getRequestEnvironment()
            .getOperationName()))
            return false;
        
        // should be only for validate operations
        return environment.getRequestEnvironment().isValidateRequest();

    }
}
