/*
 * A parse-tree node for a plain property, holding a name and a value as String entries in the
 * property map inherited from MASimpleNode, and reporting itself as MA_PLAIN_PROPERTY.
 */
package com.norbevia.xqe.ast.maExp;

import com.norbevia.xqe.ast.ma.MANodeTypeEnum;
import com.norbevia.xqe.ast.maExp.parser.MAExpressionParser;
import com.norbevia.xqe.ast.maExp.parser.Node;

public class MAPlainProperty extends MASimpleNode {
	
	public static final String NODE_TYPE_NAME = "MAPlainProperty";
	
	public static final String PROP_STRING_NAME = "name";
	
	public MAPlainProperty()
	{
		super();
	}
	
	/**
	 * The generated parser calls this with a node id to build the node; the parser it passes must
	 * be an MAExpressionParserExt, or the cast throws ClassCastException.
	 */
	public static Node jjtCreate(MAExpressionParser parser, int id) 
	{
		return MASimpleNode.create((MAExpressionParserExt)parser, id, MANodeTypeEnum.MA_PLAIN_PROPERTY);
	}
	
	public void setValue(String value) 
	{
		setPropertyValue(PROP_STRING_VALUE, value);
	}
	
	public String getValue() 
	{
		return (String)getPropertyValue(PROP_STRING_VALUE);
	}
	
	public void setName(String name)
	{
		setPropertyValue(PROP_STRING_NAME, name);
	}
	
	public String getName()
	{
		return (String)getPropertyValue(PROP_STRING_NAME);
	}
	
	public int getType()
	{
		return MANodeTypeEnum.MA_PLAIN_PROPERTY;
	}
    
    public String getNodeTypeName()
	{
		return NODE_TYPE_NAME;
	}
}
