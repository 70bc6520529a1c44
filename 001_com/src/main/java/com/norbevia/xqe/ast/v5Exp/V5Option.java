/*
 * Represents an option node holding a string key and a string value. Both are kept as node
 * properties under the names key and value, and each getter casts what is stored under its name to
 * String.
 */
package com.norbevia.xqe.ast.v5Exp;

public class V5Option extends AbstractV5ValueExpression
{
	
	public final static String NODE_TYPE_NAME = "V5Option";
	/* Property string value for key */
	public final static String PROP_STRING_KEY = "key";
	
	/* Property string value for value */
	public final static String PROP_STRING_VALUE = "value";
	
	
	
	@Override
	public boolean isOfCategory(int category) 
	{
		if(category == V5ExpNodeTypeEnum.V5_EXP_OPTION)
		{
			return true;
		}
		else
		{
			return super.isOfCategory(category);
		}
	}
	
	@Override
	public int getType() 
	{
		return V5ExpNodeTypeEnum.V5_EXP_OPTION;
	}
	
	@Override
	public String getNodeTypeName() 
	{
		return NODE_TYPE_NAME;
	}
	
	public void setKey (String key)
	{
		setPropertyValue(PROP_STRING_KEY, key);
	}
	
	public String getKey()
	{
		return (String)getPropertyValue(PROP_STRING_KEY);
	}
	
	public void setValue (String option)
	{
		// The option text passed in is stored under the value property, which getValue reads back.
		setPropertyValue(PROP_STRING_VALUE, option);
	}
	
	public String getValue()
	{
		return (String) getPropertyValue(PROP_STRING_VALUE);
	}
}
