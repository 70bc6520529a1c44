/*
 * A parse-tree node for a start-at clause, keeping a name in the inherited property map and a
 * separate list of paths.
 */
package com.norbevia.xqe.ast.maExp;

import com.norbevia.xqe.ast.ma.MANodeTypeEnum;
import com.norbevia.xqe.ast.maExp.parser.MAExpressionParser;
import com.norbevia.xqe.ast.maExp.parser.Node;

import java.util.ArrayList;

public class MAStartAt extends MASimpleNode {
	private ArrayList<String> paths = new ArrayList<String>();

	public static final String PROP_STRING_NAME = "name";
	
	public MAStartAt()
	{
		super();
	}
	
	public static Node jjtCreate(MAExpressionParser parser, int id) 
	{
		
		return MASimpleNode.create((MAExpressionParserExt)parser, id, MANodeTypeEnum.MA_START_AT);
	}
	
	public void setName(String name)
	{
		setPropertyValue(PROP_STRING_NAME, name);
	}
	
	public String getName()
	{
		return (String)getPropertyValue(PROP_STRING_NAME);
	}
	
	/**
	 * Appends rather than replaces: calls with "a" then "b" leave paths as [a, b].
	 */
	public void setPath(String path) {
		paths.add(path);
	}
	
	/**
	 * Returns the node's own list, so changes a caller makes to it change the node.
	 */
	public ArrayList<String> getPaths() {
		return paths;
	}
	
	public int getType()
	{
		return MANodeTypeEnum.MA_START_AT;
	}
}
