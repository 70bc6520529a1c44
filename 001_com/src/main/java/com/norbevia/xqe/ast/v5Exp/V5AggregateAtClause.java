/*
 * Parse-tree node for the at clause of an aggregate. It reports V5_EXP_AGGREGATE_AT_CLAUSE as its
 * type and category, and passes any other category check to V5SimpleNode.
 */
package com.norbevia.xqe.ast.v5Exp;

/** Represents the at clause of an aggregate */
public class V5AggregateAtClause extends V5SimpleNode {

    public static final String NODE_TYPE_NAME = "V5AggregateAtClause";

	public boolean isOfCategory(int category)
	{
		if (category == V5ExpNodeTypeEnum.V5_EXP_AGGREGATE_AT_CLAUSE)
		{
			return true;
		} 
		return super.isOfCategory(category);
	}
	
    public int getType()
	{
		return V5ExpNodeTypeEnum.V5_EXP_AGGREGATE_AT_CLAUSE;
	}
    public String getNodeTypeName()
    {
        return NODE_TYPE_NAME;
    }

}
