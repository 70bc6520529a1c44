package com.norbevia.xqe.ast.v5Exp;

import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.function.BooleanFunction;

/**
 * Row of values treated as a boolean expression. It contributes no formatted text of its own.
 */
public class V5RowValueConstructor extends AbstractV5BooleanExpression
{
    public static final String NODE_TYPE_NAME = "V5RowValueConstructor";

    /**
     * Returns true if this node is a member of the specified category.
     * @param category - category of node types
     */
    @Override
    public boolean isOfCategory(int category)
    {
        if (category == V5ExpNodeTypeEnum.V5_EXP_ROW_VALUE_CONSTRUCTOR) {
            return true;
        }
        return super.isOfCategory(category);
    }

    /**
     * Returns type of this node
     */
    @Override
    public int getType()
    {
        return V5ExpNodeTypeEnum.V5_EXP_ROW_VALUE_CONSTRUCTOR;
    }

    /**
     * Returns type name of this node.
     */
    @Override
    public String getNodeTypeName()
    {
        return NODE_TYPE_NAME;
    }

    /**
     * Returns the boolean output type for the children's data types.
     */
    @Override
    public IDataType getDataType()
    {
        // The output type is decided by BooleanFunction from all the child types together.
        IDataType[] dataTypes = getChildDataTypes();
        return BooleanFunction.getOutputType(dataTypes);
    }

    /**
     * Writes nothing to the buffer.
     */
    @Override
    public void writeFormattedText(StringBuilder buffer)
    {
    }
}
