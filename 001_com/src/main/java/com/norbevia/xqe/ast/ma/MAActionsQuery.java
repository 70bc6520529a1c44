/*
 * Node for the actions query type, which reports its own type code and accepts its own category as
 * well as any the parent class accepts. capture passes the element to buildSubtree with false.
 * getCoordinate then reads the node's constraint children, so it yields a value only once such
 * children exist.
 */
package com.norbevia.xqe.ast.ma;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.maExp.MAConstraint;
import com.norbevia.xqe.ast.v5.V5InvalidAttributeException;
import com.norbevia.xqe.ast.v5.V5InvalidElementException;
import com.norbevia.xqe.query.engine.PlanningEnvironment;

import org.dom4j.Element;

public class MAActionsQuery extends MAQuery {
    @Override
    public int getType() {
        return MANodeTypeEnum.MA_ACTIONS_QUERY;
    }

    @Override
    public boolean isOfCategory(int category) {
        if (category == MANodeTypeEnum.MA_ACTIONS_QUERY) {
            return true;
        } else {
            return super.isOfCategory(category);
        }
    }

    @Override
    public void capture(PlanningEnvironment env, Element inputNode)
        throws V5InvalidAttributeException, V5InvalidElementException {
        buildSubtree(env, inputNode, false);
    }

    public String getCoordinate() {
        String coordinateValue = null;
        IXQEQueryNode[] constraintNodes = getChildrenOfType(MANodeTypeEnum.MA_CONSTRAINT);

        // Every constraint child is visited with no early exit, so if several name @coordinate,
        // the last one's right operand wins. With none, the result stays null.
        for (IXQEQueryNode constraint : constraintNodes) {
            MAConstraint maConstraint = (MAConstraint) constraint;

            if (maConstraint.getConstraint().equals("@coordinate")) {
                coordinateValue = maConstraint.getOperand(MAConstraint.Operand.RIGHT_OPERAND);
            }
        }

        return coordinateValue;
    }
}
