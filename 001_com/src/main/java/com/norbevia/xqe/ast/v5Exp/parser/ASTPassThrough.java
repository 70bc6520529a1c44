/*
 * Parse-tree node holding one string in SimpleNode's property storage under the "value" key,
 * written by setValue and read back by getValue.
 */
package com.norbevia.xqe.ast.v5Exp.parser;

public class ASTPassThrough extends SimpleNode {
	public static final String PROP_STRING_VALUE = "value";

	public ASTPassThrough(int id) {
		super(id);
	}

	public ASTPassThrough(V5ExpressionParser p, int id) {
		super(p, id);
	}

	/** Accept the visitor. **/
	public Object jjtAccept(V5ExpressionParserVisitor visitor, Object data) {
		return visitor.visit(this, data);
	}
	public static Node jjtCreate(int id) {
		return new ASTPassThrough(id);
	}

	public static Node jjtCreate(V5ExpressionParser p, int id) {
		return new ASTPassThrough(p, id);
	}

	
	public String getValue() {
		// Casts the stored object, so a non-String under "value" throws ClassCastException.
		return ((String)this.getPropertyValue(PROP_STRING_VALUE));
	}
	
	public void setValue(String value) {
		this.setPropertyValue(PROP_STRING_VALUE, value);
	}
}
