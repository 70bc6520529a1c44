/*
 * Parser-created node that holds a property's name and value in the inherited property map,
 * reporting MA_GLOBAL_PROPERTY as its type and "MAGlobalProperty" as its type name.
 */
package com.norbevia.xqe.ast.maExp;

import com.norbevia.xqe.ast.ma.MANodeTypeEnum;
import com.norbevia.xqe.ast.maExp.parser.MAExpressionParser;
import com.norbevia.xqe.ast.maExp.parser.Node;

public class MAGlobalProperty extends MASimpleNode {
	/**
	 * Node type name of this class.
	 */
	public final static String NODE_TYPE_NAME =
		"MAGlobalProperty"; //$NON-NLS-1$
	
	public static final String PROP_STRING_NAME  	 = "name";

	/**
	 * Parser hook that builds this node; the parser must be an MAExpressionParserExt because it is
	 * cast first, and name and value read null until set.
	 */
	public static Node jjtCreate(MAExpressionParser p, int jjtid) {
		return create((MAExpressionParserExt) p, jjtid, MANodeTypeEnum.MA_GLOBAL_PROPERTY);
	}	 

	public void setValue(String value) {
		setPropertyValue("value",value);
	}
	
	public String getValue() {
		return (String) getPropertyValue("value");
	}
	
	public void setName(String name) {
		setPropertyValue(PROP_STRING_NAME,name);
	}
	
	public String getName() {
		return (String) getPropertyValue(PROP_STRING_NAME);
	}
	
	public int getType() {
		return MANodeTypeEnum.MA_GLOBAL_PROPERTY;
	}
	
	public String getNodeTypeName() {
		return NODE_TYPE_NAME;
	}
	
}
