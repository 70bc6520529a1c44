/*
 * A parse-tree node for a property with a name, a value and a collection, each kept as a String
 * entry in the inherited property map under its own key.
 */
package com.norbevia.xqe.ast.maExp;

import com.norbevia.xqe.ast.ma.MANodeTypeEnum;
import com.norbevia.xqe.ast.maExp.parser.MAExpressionParser;
import com.norbevia.xqe.ast.maExp.parser.Node;

public class MAProperty extends MASimpleNode {
	
	public static final String NODE_TYPE_NAME = "MAProperty";
	
	public static final String PROP_STRING_NAME = "name";

	/**
	 * setCollection stores the collection string under this key, and getCollection reads it back
	 * from here.
	 */
	public static final String PROP_STRING_COLLECTION = "collection";

	public MAProperty()
	{
		super();
	}
	
	public static Node jjtCreate(MAExpressionParser parser, int id) 
	{
		return MASimpleNode.create((MAExpressionParserExt)parser, id, MANodeTypeEnum.MA_PROPERTY);
	}
	
	public void setValue(String value) 
	{
		setPropertyValue(PROP_STRING_VALUE, value);
	}
	
	public String getValue() 
	{
		return (String)getPropertyValue(PROP_STRING_VALUE);
	}
	
	public int getType()
	{
		return MANodeTypeEnum.MA_PROPERTY;
	}

	public void setName(String name)
	{
		setPropertyValue(PROP_STRING_NAME, name);
	}
	
	public String getName()
	{
		return (String)getPropertyValue(PROP_STRING_NAME);
	}
	
	public void setCollection(String collection) 
	{
		setPropertyValue(PROP_STRING_COLLECTION, collection);
	}
	
	/**
	 * The cast assumes only setCollection wrote this key; any other object stored there makes it
	 * throw ClassCastException.
	 */
	public String getCollection() 
	{
		return (String)getPropertyValue(PROP_STRING_COLLECTION);
	}
}
