/*
 * Tags an expression node as the is-empty function by reporting its own type code and node type
 * name.
 */
package com.norbevia.xqe.ast.v5Exp;

public class V5IsEmptyFunction extends AbstractV5BooleanExpression  {
  	public static final String NODE_TYPE_NAME = "V5IsEmptyFunction";

	
    @Override
    public boolean isOfCategory(int category)
    {
		// Only this node's own code is matched here; any other category is left to the parent
		// boolean-expression check.
		if(category == V5ExpNodeTypeEnum.V5_EXP_ISEMPTY_FCN)
			return true;
			
		return super.isOfCategory(category);
    }
	
	@Override
	public int getType()
	{
		return V5ExpNodeTypeEnum.V5_EXP_ISEMPTY_FCN;
	}
	
	@Override
	public String getNodeTypeName()
	{
		return NODE_TYPE_NAME;
	}
}
