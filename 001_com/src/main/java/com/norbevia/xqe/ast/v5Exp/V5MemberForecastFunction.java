/*
 * Marks a member analytic function node as a link-member function and finds the child node that
 * holds a given forecast parameter. The lookup reads an int array stored under the
 * "parameterIndexes" property, indexes it by the parameter's V5 index, and returns null when no
 * child was recorded.
 */
package com.norbevia.xqe.ast.v5Exp;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.v5Exp.parser.ASTMemberForecastFunction;

public class V5MemberForecastFunction extends V5MemberAnalyticFunction {

    public static final String NODE_TYPE_NAME = "V5MemberForecastFunction";

    /**
     * Accepts the link-member category and also every category the parent class accepts.
     */
    public boolean isOfCategory(int category) {
        if (category == V5ExpNodeTypeEnum.V5_EXP_LINKMEMBER_FCN) {
            return true;
        }
        return super.isOfCategory(category);
    }

    @Override
    public int getType() {
        return V5ExpNodeTypeEnum.V5_EXP_LINKMEMBER_FCN;
    }

    @Override
    public String getNodeTypeName() {
        return NODE_TYPE_NAME;
    }

    public IXQEQueryNode getParameterRootNode(ASTMemberForecastFunction.Parameter param) {
        // maps each parameter's V5 index to a child position, -1 when the parameter is absent
        int[] paramToIndexArray = (int[]) getPropertyValue("parameterIndexes");
        // For example, with an array of {0, -1, 1}, a parameter whose V5 index is 2 resolves to
        // child 1.
        int index = paramToIndexArray[param.getV5Index()];
        if (index != -1) {
            return getChild(index);
        }
        return null;
    }
}
