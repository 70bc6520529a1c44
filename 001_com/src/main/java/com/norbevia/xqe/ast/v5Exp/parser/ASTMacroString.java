/*
 * Parse-tree node keeping one string in SimpleNode's property storage under the key "value",
 * written by setValue and read by getValue.
 */
package com.norbevia.xqe.ast.v5Exp.parser;

public class ASTMacroString extends SimpleNode {
	public static final String PROP_STRING_VALUE = "value";

	public ASTMacroString(int id) {
		super(id);
	}

	public ASTMacroString(V5ExpressionParser p, int id) {
		super(p, id);
	}

	/** Accept the visitor. **/
	public Object jjtAccept(V5ExpressionParserVisitor visitor, Object data) {
		return visitor.visit(this, data);
	}
	public static Node jjtCreate(int id) {
		return new ASTMacroString(id);
	}

	public static Node jjtCreate(V5ExpressionParser p, int id) {
		return new ASTMacroString(p, id);
	}

	
	public String getValue() {
		// Casts the stored object, so anything other than a String under this key throws
		// ClassCastException.
		return ((String)this.getPropertyValue(PROP_STRING_VALUE));
	}
	
	public void setValue(String value) {
		this.setPropertyValue(PROP_STRING_VALUE, value);
	}
}
