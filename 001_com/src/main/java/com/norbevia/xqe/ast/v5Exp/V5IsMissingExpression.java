package com.norbevia.xqe.ast.v5Exp;

import com.norbevia.xqe.data.types.BooleanType;
import com.norbevia.xqe.data.types.IDataType;

/**
 * An expression which returns true if the value of the operand is a missing
 * value.
 * <p>
 */
public class V5IsMissingExpression extends AbstractV5BooleanExpression
    {
    public static final String NODE_TYPE_NAME = "V5IsMissingExpression";

	public V5IsMissingExpression() { 
    }

	@Override
	public boolean isOfCategory(int category)
	{
		// Category and type are both 201009.
		if(category == V5ExpNodeTypeEnum.V5_EXP_ISMISSING_EXP)
		return true;
			
		return super.isOfCategory(category);
	}

	@Override
	public int getType()
	{
		return V5ExpNodeTypeEnum.V5_EXP_ISMISSING_EXP;
	}

	@Override
	public String getNodeTypeName()
	{
		return NODE_TYPE_NAME;
	}
    

	@Override
	public IDataType getDataType()
	{
		// Always boolean, whatever the operand type.
		return BooleanType.BOOLEANTYPE;	
	}
}
