/*
 * A parse-tree node for a query hint: a named value stored as two String entries in the inherited
 * property map, typed as MA_QUERY_HINT and named by NODE_TYPE_NAME.
 */
package com.norbevia.xqe.ast.maExp;

import com.norbevia.xqe.ast.ma.MANodeTypeEnum;
import com.norbevia.xqe.ast.maExp.parser.MAExpressionParser;
import com.norbevia.xqe.ast.maExp.parser.Node;

public class MAQueryHint extends MASimpleNode {
	
	public static final String NODE_TYPE_NAME = "MAQueryHint";
	
	public static final String PROP_STRING_NAME = "name";
	
	public MAQueryHint()
	{
		super();
	}
	
	/**
	 * The generated parser calls this factory with a node id; it downcasts the parser to
	 * MAExpressionParserExt before handing off to MASimpleNode.create.
	 */
	public static Node jjtCreate(MAExpressionParser parser, int id) 
	{
		return MASimpleNode.create((MAExpressionParserExt)parser, id, MANodeTypeEnum.MA_QUERY_HINT);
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
		return MANodeTypeEnum.MA_QUERY_HINT;
	}
    
    public String getNodeTypeName()
	{
		return NODE_TYPE_NAME;
	}
}
