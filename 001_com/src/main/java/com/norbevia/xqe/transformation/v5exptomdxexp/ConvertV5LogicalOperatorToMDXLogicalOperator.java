package com.norbevia.xqe.transformation.v5exptomdxexp;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.ast.v5Exp.V5LogicalExpression;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.v5tocogmdx.AbstractV5ToCogMDXTransformation;

/**
 * An <code>ConvertV5LogicalOperatorToMDXLogicalOperator</code>
 * object is an object of a class derived from
 * <code>Transformation</code> for which the <code>apply</code>
 * method replaces V5 Logical Operator nodes with the corresponding
 * MDX Logical Operator nodes.
 */
public final class ConvertV5LogicalOperatorToMDXLogicalOperator 
    extends AbstractV5ToCogMDXTransformation {

    /**
     * Constructs an
     * <code>ConvertV5LogicalOperatorToMDXLogicalOperator</code>
     * object and intializes its data members.
     */
    public ConvertV5LogicalOperatorToMDXLogicalOperator(
    ){
        mName = 
            "Convert a V5 Logical Operator to the corresponding MDX " +
            "Logical Operator.";
        mPassNumbers = new int[] {3};
        mTypes = new int[] {V5ExpNodeTypeEnum.V5_EXP_LOGICAL_EXP};
    }

    /**
     * Replaces the specified V5 Logical Operator Node with the
     * corresponding MDX Logical Operator.  
     * 
     * @param node The V5 Logical Operator node to replace.
     * @param environment The current planning environment
     * information.
     */
    public void apply(
        IXQEQueryNode node,
        PlanningEnvironment environment
    ){
        IXQENodeFactory nodeFactory = environment.getNodeFactory();
        IXQEQueryNode newNode = null;
        // Subtypes other than 0, 1 and 2 leave newNode null; passesNodeCondition only allows those
        // three, so apply should not see others.
        switch(((V5LogicalExpression)node).getSubType()){
            case V5LogicalExpression.SUBTYPE_AND:
                newNode = nodeFactory.createNode(OLAPNodeTypeEnum.MDX_AND);
                break;
            case V5LogicalExpression.SUBTYPE_OR:
                newNode = nodeFactory.createNode(OLAPNodeTypeEnum.MDX_OR);
                break;
            case V5LogicalExpression.SUBTYPE_NOT:
                newNode = nodeFactory.createNode(OLAPNodeTypeEnum.MDX_NOT);
                break;
        }
        node.getParent().exchangeChildNode(node, newNode, true);
    }
    
    /**
     * Ensure node condition. Determine whether the V5Logical
     * Operator node has the supported Logical Operator operand
     * members.
     * 
     * @param node The V5 Logical Operator node.
     * @param environment The current planning environment
     * information.
     * @return Returns <code>true</code> if node has supported
     * operands; returns <code>false</code> otherwise.
     */
    public boolean passesNodeCondition(
        IXQEQueryNode node,
        PlanningEnvironment environment
    ){
        XQETrace trace = environment.getTrace();
        boolean status = false;
        int logicalExprType =
            ((V5LogicalExpression) node).getSubType();
        int idx;
        int nbrChildren = node.getNumberChildren();

        // Subtypes 0 and 1 need two operands; subtype 2 needs one.
        if (nbrChildren == 2 && (logicalExprType == V5LogicalExpression.SUBTYPE_AND ||
                logicalExprType == V5LogicalExpression.SUBTYPE_OR)) {
            status = true;
        } else if (nbrChildren == 1 && (logicalExprType == V5LogicalExpression.SUBTYPE_NOT)) {
            status = true;
        }
        // Check that all operands have the expected MDX category.
        if (status) {
            // The loop stops at the first operand that is not of category 1071.
            for (idx = 0; status && idx < nbrChildren; idx++) {
                if (!node.getChild(idx).isOfCategory(OLAPNodeTypeEnum.ABSTRACT_MDX_BOOLEAN_EXPRESSION)) {
                    status = false;
                }
            }
        }
        if (status) {
            traceNodeCondition(status, 
                               "The V5 Logical Operator is valid expression.", 
                               trace);
        } else {
            traceNodeCondition(status, 
                               "The V5 Logical Operator is invalid expression.", 
                               trace);
        }
        return status;
    }
}
