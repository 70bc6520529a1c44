/*
 * Parse-tree node holding one string under the "value" key, set by setValue and read by getValue.
 */
package com.norbevia.xqe.ast.v5Exp.parser;

public class ASTOption extends SimpleNode {
	public static final String PROP_STRING_VALUE = "value";

	public ASTOption(int id) {
		super(id);
	}

	public ASTOption(V5ExpressionParser p, int id) {
		super(p, id);
	}

	/** Accept the visitor. **/
	public Object jjtAccept(V5ExpressionParserVisitor visitor, Object data) {
		return visitor.visit(this, data);
	}
	
	public static Node jjtCreate(int id) {
		return new ASTOption(id);
	}

	public static Node jjtCreate(V5ExpressionParser p, int id) {
		return new ASTOption(p, id);
	}

	
	public String getValue() {
		// Cast to String: storing another type under "value" through SimpleNode would make this
		// throw ClassCastException.
		return ((String)this.getPropertyValue(PROP_STRING_VALUE));
	}
	
	public void setValue(String value) {
		this.setPropertyValue(PROP_STRING_VALUE, value);
	}
}
