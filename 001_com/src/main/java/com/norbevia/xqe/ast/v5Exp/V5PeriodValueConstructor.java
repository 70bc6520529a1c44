package com.norbevia.xqe.ast.v5Exp;

import com.norbevia.xqe.data.types.DataTypeFactory;
import com.norbevia.xqe.data.types.IDataType;

/**
 * A period value built from its children. It contributes no formatted text of its own.
 */
public class V5PeriodValueConstructor extends V5SimpleNode
{
    public static final String NODE_TYPE_NAME = "V5PeriodValueConstructor";

    /**
     * Returns true if this node is a member of the specified category.
     * @param category - category of node types
     */
    @Override
    public boolean isOfCategory(int category)
    {
        if (category == V5ExpNodeTypeEnum.V5_EXP_PERIOD_VALUE_CONSTRUCTOR) {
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
        return V5ExpNodeTypeEnum.V5_EXP_PERIOD_VALUE_CONSTRUCTOR;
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
     * Returns the period type built from the first child's data type,
     * or from the second child's when the first is null.
     */
    @Override
    public IDataType getDataType()
    {
        IDataType d;
        IDataType[] dataTypes = getChildDataTypes();

        // Start from the first child's type and fall back to the second only when the first is
        // null. With two null types there is nothing to base a period on, so the node has no data
        // type. This assumes at least two child types exist.
        d = dataTypes[0];
        if (d == null) {
            d = dataTypes[1];
        }
        if (d == null) {
            return null;
        }

        return DataTypeFactory.getPeriodType(d);
    }

    /**
     * Writes nothing to the buffer.
     */
    @Override
    public void writeFormattedText(StringBuilder buffer)
    {
    }
}
