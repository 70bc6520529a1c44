/*
 * Parser-created constraint node that keeps a constraint name, a value and an EQUAL or NOT_EQUAL
 * operation in the inherited property map, under the keys "constraint", "value" and "operation".
 * Each getter returns null until its setter has run.
 */
package com.norbevia.xqe.ast.maExp;

import com.norbevia.xqe.ast.ma.MANodeTypeEnum;
import com.norbevia.xqe.ast.maExp.parser.MAExpressionParser;
import com.norbevia.xqe.ast.maExp.parser.Node;

public class MAFDSConstraint extends MASimpleNode {
	/**
	 * Node type name of this class.
	 */
	public final static String NODE_TYPE_NAME =
		"MAFDSConstraint"; //$NON-NLS-1$
	public static final String PROP_STRING_CONSTRAINT = "constraint";
	public static final String PROP_STRING_OPEARATION = "operation";

	/**
	 * Called by the parser to build this node type; the parser argument must be an
	 * MAExpressionParserExt, because it is cast before use.
	 */
	public static Node jjtCreate(MAExpressionParser p, int jjtid) {
		return create((MAExpressionParserExt) p, jjtid, MANodeTypeEnum.MA_FDS_CONSTRAINT);
	}
	
	public enum Operation {
		NOT_DEFINED, EQUAL, NOT_EQUAL
	};
	
	public void setValue(String value) {
		setPropertyValue("value",value);
	}
	
	public String getValue() {
		return (String) getPropertyValue("value");
	}


	@Override
	public int getType() {
		return MANodeTypeEnum.MA_FDS_CONSTRAINT;
	}

	public void setConstraint(String name) {
		setPropertyValue(PROP_STRING_CONSTRAINT,name);
	}
	
	public String getConstraint() {
		return (String) getPropertyValue(PROP_STRING_CONSTRAINT);
	}
	
	public void setOperation(Operation operation) {
		setPropertyValue(PROP_STRING_OPEARATION, operation);
	}
	
	public Operation getOperation() {
		return (Operation)getPropertyValue(PROP_STRING_OPEARATION);
	}
	
}
