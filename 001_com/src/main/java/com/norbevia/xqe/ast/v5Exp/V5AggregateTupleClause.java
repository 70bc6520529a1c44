/*
 * Identifies an aggregate tuple clause node by a type code and display name, and matches its own
 * category before deferring to the superclass's category check.
 */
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
        // Matching here first lets this node answer for its own category while still reporting
        // every category the superclass recognizes.
        if (category == V5ExpNodeTypeEnum.V5_EXP_AGGREGATE_TUPLE_CLAUSE) {
            return true;
        }
        return super.isOfCategory(category);
    }

    @Override
    public int getType()
    {
        return V5ExpNodeTypeEnum.V5_EXP_AGGREGATE_TUPLE_CLAUSE;
    }

    @Override
    public String getNodeTypeName()
    {
        return NODE_TYPE_NAME;
    }
}
