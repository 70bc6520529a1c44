/*
 * Replaces an MA constraint node with an executable XMAConstraint and copies up to six properties:
 * operation, function, operand, case sensitivity, and the left and right operands. Each one is
 * copied only when it is present and of the expected type. A missing or mistyped value therefore
 * leaves that setter uncalled instead of throwing. It overrides no node condition and runs in pass
 * 0 on MA_CONSTRAINT nodes.
 */
package com.norbevia.xqe.transformation.runtree.ma;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.ma.MANodeTypeEnum;
import com.norbevia.xqe.ast.maExp.MAConstraint;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.runtree.XNodeTypeEnum;
import com.norbevia.xqe.runtree.ma.XMAConstraint;

public class GenerateXMAConstraint extends Transformation {

    public GenerateXMAConstraint() {
        mName = "Genarate a constraint node.";
        mPassNumbers = new int[] { 0 };
        mTypes = new int[] { MANodeTypeEnum.MA_CONSTRAINT };
    }

    @Override
    public void apply(IXQEQueryNode node, PlanningEnvironment environment) {
        IXQENodeFactory nodeFactory = environment.getNodeFactory();
        XMAConstraint xConstraint = (XMAConstraint) nodeFactory.createXNode(XNodeTypeEnum.XMACONSTRAINT);

        node.getParent().exchangeChildNode(node, xConstraint, true);

        // Property keys are case-sensitive and mixed here ("Operation", "function",
        // "CaseSensitive"), so they must match exactly the keys the MA constraint node stores.
        Object obj = node.getPropertyValue("Operation");
        if (obj != null && obj instanceof MAConstraint.Operation) {
            MAConstraint.Operation oper = (MAConstraint.Operation) obj;
            xConstraint.setOperation(oper);
        }

        obj = node.getPropertyValue("function");
        if (obj != null && obj instanceof MAConstraint.Function) {
            MAConstraint.Function func = (MAConstraint.Function) obj;
            xConstraint.setFunction(func);
        }

        // "operand" holds an Operand enum value, which is separate from the leftOperand and
        // rightOperand strings read below.
        obj = node.getPropertyValue("operand");
        if (obj != null && obj instanceof MAConstraint.Operand) {
            MAConstraint.Operand operand = (MAConstraint.Operand) obj;
            xConstraint.setOperand(operand);
        }

        obj = node.getPropertyValue("CaseSensitive");
        if (obj != null && obj instanceof Boolean) {
            Boolean caseSensitivity = (Boolean) obj;
            xConstraint.setCaseSensitivity(caseSensitivity);
        }

        obj = node.getPropertyValue("leftOperand");
        if (obj != null && obj instanceof String) {
            String leftOper = (String) obj;
            xConstraint.setLeftOperand(leftOper);
        }

        obj = node.getPropertyValue("rightOperand");
        if (obj != null && obj instanceof String) {
            String rightOper = (String) obj;
            xConstraint.setRightOperand(rightOper);
        }

    }
}
