/*
 * Parse-tree node for a date literal. It keeps the literal's text as a String under the "value"
 * property key, which the parser sets and visitors read back.
 */
package com.norbevia.xqe.ast.v5Exp.parser;

public class ASTDateLiteral extends SimpleNode {

	public ASTDateLiteral(int id) {
		super(id);
	}

	public ASTDateLiteral(V5ExpressionParser p, int id) {
		super(p, id);
	}

	/** Factory method for jjtree. */
	public static Node jjtCreate(int id) {
		return new ASTDateLiteral(id);
	}

	/** Factory method for jjtree. */
	public static Node jjtCreate(V5ExpressionParser p, int id) {
		return new ASTDateLiteral(p, id);
	}

	/** Accept the visitor. **/
	@Override
	public Object jjtAccept(V5ExpressionParserVisitor visitor, Object data) {
		return visitor.visit(this, data);
	}

	public static final String PROP_STRING_VALUE = "value";

	public String getValue() {
		// Casts the stored value to String; nothing here parses it into a date, so any text passed
		// to setValue comes back unchanged.
		return (String)getPropertyValue(PROP_STRING_VALUE);
	}
	
	public void setValue(String value) {
		setPropertyValue(PROP_STRING_VALUE, value);
	}
}
