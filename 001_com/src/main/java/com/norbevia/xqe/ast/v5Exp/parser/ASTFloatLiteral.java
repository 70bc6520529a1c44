/*
 * Parse-tree node for a float literal. It keeps the number's text as a String under the "value"
 * property key, which the parser sets and visitors read.
 */
package com.norbevia.xqe.ast.v5Exp.parser;

public class ASTFloatLiteral extends SimpleNode {

	public ASTFloatLiteral(int id) {
		super(id);
	}

	public ASTFloatLiteral(V5ExpressionParser p, int id) {
		super(p, id);
	}

	/** Factory method for jjtree. */
	public static Node jjtCreate(int id) {
		return new ASTFloatLiteral(id);
	}

	/** Factory method for jjtree. */
	public static Node jjtCreate(V5ExpressionParser p, int id) {
		return new ASTFloatLiteral(p, id);
	}

	/** Accept the visitor. **/
	@Override
	public Object jjtAccept(V5ExpressionParserVisitor visitor, Object data) {
		return visitor.visit(this, data);
	}

	public static final String PROP_STRING_VALUE = "value";

	public String getValue() {
		// Returns the stored text cast to String; no numeric conversion happens in this class.
		return (String)getPropertyValue(PROP_STRING_VALUE);
	}
	
	public void setValue(String value) {
		setPropertyValue(PROP_STRING_VALUE, value);
	}
}
