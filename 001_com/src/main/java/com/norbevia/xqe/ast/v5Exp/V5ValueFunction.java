/*
 * Models the value function node of a V5 expression tree. It reports its own category, type code,
 * node type name and native name, and takes its result type from a lone tuple child.
 */
package com.norbevia.xqe.ast.v5Exp;

import com.norbevia.xqe.data.types.DoubleType;
import com.norbevia.xqe.data.types.IDataType;

public class V5ValueFunction extends AbstractV5ValueExpression {
    /**
     * Node type name of the V5 value function.
     */
    public static final String NODE_TYPE_NAME = "V5ValueFunction";

    /**
     * Native name of this function.
     */
    public static final String NATIVE_NAME = "value";

    /**
     * Matches its own value-function category and hands every other category to the superclass
     * check.
     */
    public boolean isOfCategory(int category) {
        if (category == V5ExpNodeTypeEnum.V5_EXP_VALUE_FCN) {
            return true;
        }
        return super.isOfCategory(category);
    }

    @Override
    public int getType() {
        return V5ExpNodeTypeEnum.V5_EXP_VALUE_FCN;
    }

    @Override
    public String getNodeTypeName() {
        return NODE_TYPE_NAME;
    }

    @Override
    public IDataType getDataType() {
        // default type should never be used
        IDataType dataType = DoubleType.DOUBLETYPE;

        // Only a single child of the tuple category counts, so value(tuple) takes the tuple's
        // type. With zero children, several children or a non-tuple child, the double default
        // stands.
        if (getNumberChildren() == 1 && getChild(0).isOfCategory(V5ExpNodeTypeEnum.V5_ABSTRACT_TUPLE)) {
            AbstractV5Tuple tuple = (AbstractV5Tuple)getChild(0);
            dataType = tuple.getDataType();
        }

        return dataType;
    }


    @Override
    public String getNativeName() {
        return NATIVE_NAME;
    }
}
