package com.norbevia.xqe.transformation.v5exptomdxexp.validation;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.result.V5DataItemRef;
import com.norbevia.xqe.ast.v5.result.V5ValueSet;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;

/**
 * This transformation Validates the If-In-Then-Else expression.
 *
 */
public final class ValidateIfInThenElse extends Transformation
{
    /**
     * Create a transformation
     */
    public ValidateIfInThenElse()
    {
        mName        = "Validate If-In-Then-Else expression.";
        mPassNumbers = new int[] { 0 };
        mTypes       = new int[] { V5ExpNodeTypeEnum.V5_EXP_IF_EXP };
    }
    /**
     * Apply this transformation.
     *
     * @param startNode  Node to apply transformation on.
     * @param environment Planning environment.
     */
    public void apply( IXQEQueryNode startNode, PlanningEnvironment environment )
    {
        // The enclosing data item reference names the error; under a value set instead, the
        // value set's data item does.
        IXQEQueryNode       dataItemRef = startNode.getAncestorOfType(V5NodeTypeEnum.DATAITEMREF);
        IXQEQueryNode       valueSet = startNode.getAncestorOfType(V5NodeTypeEnum.VALUESET);
        throw new XQERuntimeException(
              XQEMessageKeys.PLN_UnsupportedIfInThenElseExpression, 
              dataItemRef instanceof V5DataItemRef
                  ? ((V5DataItemRef)dataItemRef).getDataItemRefProperty()
                  : valueSet instanceof V5ValueSet ? ((V5ValueSet)valueSet).getRefDataItemProperty() : "");
    }

    /**
     * Check that the current node passes the condition to be transformed.
     *
     * @param currentNode    Current node to be transformed.
     * @param environment Planning environment.
     *
     * @return Status if current node can be transformed.
     */
    public boolean passesNodeCondition(IXQEQueryNode currentNode, PlanningEnvironment environment)
    {
        XQETrace              trace = environment.getTrace();

        // Only an if whose condition is an "in" expression is considered.
        if ( ! currentNode.getChild(0).isOfCategory(V5ExpNodeTypeEnum.V5_EXP_IN_EXP))
        {
            traceQueryCondition(
                    false,
                    "The first child is not a V5InExpression node.",
                    trace );
            return false;
        }
        
        // If-In-Then-Else expression within a filter constraint is valid!
        if ( currentNode.getAncestorOfCategory(OLAPNodeTypeEnum.COGMDX_DETAILFILTER) != null )
        {
            traceQueryCondition(
                false,
                "The node is within a CogMDXDetailFilter node.",
                trace );
        return false;
        }

        // Matching all three checks makes the condition true, and apply then rejects the
        // expression.
        if ( ! currentNode.getChild(0).getChild(0).isOfCategory(V5ExpNodeTypeEnum.V5_ABSTRACT_MEMBER))
        {
            traceQueryCondition(
                    false,
                    "The first operand in V5InExpression node is not a set.",
                    trace );
            return false;
        }

        traceQueryCondition(
                true,
                "The If-In-Then-Else expression is invalid.",
                trace );
        // True means the expression is invalid; apply always throws.
        return true;
    }
}
