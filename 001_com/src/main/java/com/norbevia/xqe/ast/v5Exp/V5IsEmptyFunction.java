package com.norbevia.xqe.ast.v5Exp;

public class V5IsEmptyFunction extends AbstractV5BooleanExpression  {
  	public static final String NODE_TYPE_NAME = "V5IsEmptyFunction";

	
    @Override
    public boolean isOfCategory(int category)
    {
		// Category and type are both 201075.
		if(category == 201075)
			return true;
			
		return super.isOfCategory(category);
    }
	
	@Override
	public int getType()
	{
		return 201075;
	}
	
	@Override
	public String getNodeTypeName()
	{
		return NODE_TYPE_NAME;
	}
}
