package com.norbevia.xqe.transformation.v5exptomdxexp;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.v5tocogmdx.AbstractV5ToCogMDXTransformation;

/**
 * An <code>ConvertV5IsToMDXIs</code> object is an object of a
 * class derived from <code>Transformation</code> for which the
 * <code>apply</code> method replaces V5Is nodes with Is nodes.
 */
public final class ConvertV5IsToMDXIs
    extends AbstractV5ToCogMDXTransformation {

    /**
     * Constructs an <code>ConvertV5IsToMDXIs</code> object and
     * intializes its data members.
     */
    public ConvertV5IsToMDXIs(
    ) {
        mName = "Convert a V5 Is node to an MDX Is node.";
        mPassNumbers = new int [] {3};
        mTypes = new int [] {V5ExpNodeTypeEnum.V5_EXP_IS_EXP};
    }

    /**
     * Replaces the V5Is node with an Is expression node.
     *
     * @param node The V5Is node to be replaced with an Is expression node.
     * @param environment The current planning environment information.
     */
    public void apply(
        IXQEQueryNode node,
        PlanningEnvironment environment
    ){

        //Get the node factory.
        IXQENodeFactory nodeFactory = environment.getNodeFactory();
        IXQEQueryNode newNode = null;

        //Create an Is node.
        newNode = nodeFactory.createNode(OLAPNodeTypeEnum.MDX_IS);

        //Replace the V5Is Node with the newly created Is node.
        node.getParent().exchangeChildNode(node, newNode, true);
    }

    /**
     * Ensure node condition. Determine whether the V5Is node has
     * the supported Is operator operand members.
     *
     * @param node The V5Is node.
     * @param environment The current planning environment information.
     * @return Returns <code>true</code> if node has supported operands;
     * returns <code>false</code> otherwise.
     */
    public boolean passesNodeCondition(
        IXQEQueryNode node,
        PlanningEnvironment environment
    ){
        XQETrace trace = environment.getTrace();
        StringBuilder traceMsg = new StringBuilder();

        boolean status = nodeCondition(node, traceMsg);
        traceNodeCondition(status, traceMsg.toString(), trace);

        return status;
    }

    /**
     * This is static so other code can reuse the check with its own trace buffer; the message is
     * appended, not replaced.
     */
    static public boolean nodeCondition(
        IXQEQueryNode node,
        StringBuilder traceMsg
    ){
        boolean status = false;

        // Exactly two operands are required; any other count leaves status false.
        if (node.getNumberChildren() == 2) {
            IXQEQueryNode leftExpression = node.getChild(0);
            IXQEQueryNode rigthExpression = node.getChild(1);
            // Both sides must match the same category, either both 1022 or both 1089; a mix of the
            // two is rejected.
            if(leftExpression.isOfCategory(OLAPNodeTypeEnum.ABSTRACT_MDX_MEMBER) && 
                rigthExpression.isOfCategory(OLAPNodeTypeEnum.ABSTRACT_MDX_MEMBER))
                status = true;
             
            if(leftExpression.isOfCategory(OLAPNodeTypeEnum.MDX_NULL) && 
                    rigthExpression.isOfCategory(OLAPNodeTypeEnum.MDX_NULL))
                    status = true;
        }
 
        if (status)
            traceMsg.append("It is a supported V5IsExpression operator.");
        else
            traceMsg.append("It is not a supported V5IsExpression operator.");

        return status;
    }
}
