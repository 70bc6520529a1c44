/*
 * Represents an ordinal function node, identified by its type code and category, which always
 * reports itself as an OLAP construct regardless of its children.
 */
package com.norbevia.xqe.ast.v5Exp;

public class V5OrdinalFunction extends AbstractV5ValueExpression
{
	
	public final static String NODE_TYPE_NAME = "V5OrdinalFunction";

	@Override
	public boolean isOfCategory(int category) 
	{
		if(category == V5ExpNodeTypeEnum.V5_EXP_ORDINAL_FCN)
			return true;
		else
			return super.isOfCategory(category);
	}

	@Override
	public int getType()
	{
		return V5ExpNodeTypeEnum.V5_EXP_ORDINAL_FCN;
	}

	@Override
	public String getNodeTypeName()
	{
		return NODE_TYPE_NAME;
	}
	
	public boolean isOLAPConstruct()
	{
		return true;
	}
}
