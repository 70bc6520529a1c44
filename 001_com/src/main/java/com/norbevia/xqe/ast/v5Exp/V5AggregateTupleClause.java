package com.norbevia.xqe.ast.v5Exp;

/**
 * Represents the aggregate tuple clause.
 *
 */
public class V5AggregateTupleClause extends V5SimpleNode
{
    public static final String NODE_TYPE_NAME = "V5AggregateTupleClause";

    @Override
    public boolean isOfCategory(int category)
    {
        if (category == 201038) {
            return true;
        }
        return super.isOfCategory(category);
    }

    @Override
    public int getType()
    {
        return 201038;
    }

    @Override
    public String getNodeTypeName()
    {
        return NODE_TYPE_NAME;
    }
}
