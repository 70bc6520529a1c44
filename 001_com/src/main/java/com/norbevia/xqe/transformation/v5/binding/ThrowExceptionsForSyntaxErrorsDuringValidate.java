package com.norbevia.xqe.transformation.v5.binding;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.bibushandler.SyntaxErrorsDuringValidateException;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqeqte.QTEAbstractTransformation;

/**
 * Returns the syntax errors collected by the package parse method
 * for the respective calculation/filter/macro expressions. When the expression
 * binds during the compile, syntax errors are returned as expected. It is only
 * when validating the package after running the parser, we need to return
 * all parse errors. 
 */
public class ThrowExceptionsForSyntaxErrorsDuringValidate extends Transformation {

    public ThrowExceptionsForSyntaxErrorsDuringValidate() {
        mName = "Throw exception if there syntax errors in an expression.";
        mPassNumbers = new int[]{22};
        mTypes = new int[]{
            V5NodeTypeEnum.CONTEXTITEMREF,
            V5NodeTypeEnum.CONTEXTMEMBERMUN,
            V5NodeTypeEnum.EXPRESSION,
            V5NodeTypeEnum.FILTEREXPRESSION,
            V5NodeTypeEnum.SLICERMEMBERSET,
            V5NodeTypeEnum.PROPERTYEXPRESSION};
        // Restricted to the initial iteration, so syntax errors are reported before later passes
        // rewrite the nodes.
        mApplicableIterations = QTEAbstractTransformation.ApplicableIterations.INITIAL;
    }

    /**
     * @see com.norbevia.xqe.query.engine.Transformation#apply(com.norbevia.xqe.ast.IXQEQueryNode,
     *      com.norbevia.xqe.query.engine.PlanningEnvironment)
     */
    @Override
    public void apply(IXQEQueryNode node, PlanningEnvironment environment) {
        // A single flagged node aborts the whole validate request.
        throw new SyntaxErrorsDuringValidateException();
        
    }

    /**
     * @see com.norbevia.xqe.query.engine.Transformation#passesNodeCondition(com.norbevia.xqe.ast.IXQEQueryNode,
     *      com.norbevia.xqe.query.engine.PlanningEnvironment)
     */
    @Override
    public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment environment) {
        // "validateAll" is excluded first, so it never raises this exception even when expressions
        // are invalid.
        if ("validateAll".equals(environment.getRequestEnvironment()
            .getOperationName()))
            return false;
        
        // should be only for validate operations
        return environment.getRequestEnvironment().isValidateRequest()
               && node.getBooleanPropertyValue("isInvalidExpression") != null;

    }
}
