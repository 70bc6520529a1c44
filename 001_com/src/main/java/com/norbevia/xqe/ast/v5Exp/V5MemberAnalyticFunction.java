/*
 * Aggregate-function node that adds its own member-analytic category to the inherited ones. It
 * always reports itself as an OLAP construct.
 */
package com.norbevia.xqe.ast.v5Exp;

public class V5MemberAnalyticFunction
		extends V5AggregateFunction
{
	public static final String NODE_TYPE_NAME = "V5MemberAnalyticFunction";

	@Override
	public boolean isOfCategory(int category) {
		if (category == V5ExpNodeTypeEnum.V5_EXP_MEMBER_ANALYTIC_FCN)
			return true;
		else
			return super.isOfCategory(category);
	}

	public int getType()
	{
		return V5ExpNodeTypeEnum.V5_EXP_MEMBER_ANALYTIC_FCN;
	}
	
	public String getNodeTypeName()
	{
		return NODE_TYPE_NAME;
	}
	
	// Override the default implementation to return true
	@Override
    public boolean isOLAPConstruct() 
	{
    	// Every instance is OLAP, whatever its arguments or children.
    	return true; 
	}
}
