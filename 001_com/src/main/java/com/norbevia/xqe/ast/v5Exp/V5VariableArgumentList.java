/*
 * Models a V5 value list node that only reports its category, type code and node type name, and
 * its node type name is V5ValueList rather than the class name.
 */
package com.norbevia.xqe.ast.v5Exp;

public class V5VariableArgumentList extends AbstractV5ValueExpression {

    /**
     * Node type name of the V5 variable argument list.
     */
    public static final String NODE_TYPE_NAME = "V5ValueList";

    @Override
    public boolean isOfCategory(int category) {
        if (category == V5ExpNodeTypeEnum.V5_EXP_VALUE_LIST) {
            return true;
        }
        return super.isOfCategory(category);
    }

    public int getType() {
        return V5ExpNodeTypeEnum.V5_EXP_VALUE_LIST;
    }

    @Override
    public String getNodeTypeName() {
        return NODE_TYPE_NAME;
    }
}
