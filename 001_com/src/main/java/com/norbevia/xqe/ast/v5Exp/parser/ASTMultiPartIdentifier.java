/*
 * Parse-tree node holding an identifier string; setIdentifier stores it under two property keys,
 * "identifier" and "nativeName", while getIdentifier reads only the first.
 */
package com.norbevia.xqe.ast.v5Exp.parser;

public class ASTMultiPartIdentifier extends SimpleNode {
	
	public ASTMultiPartIdentifier(int id) {
		super(id);
	}

	public ASTMultiPartIdentifier(V5ExpressionParser p, int id) {
		super(p, id);
	}

	/** Accept the visitor. **/
	@Override
	public Object jjtAccept(V5ExpressionParserVisitor visitor, Object data) {
		return visitor.visit(this, data);
	}
	
	public static Node jjtCreate(int id) {
		return new ASTMultiPartIdentifier(id);
	}

	public static Node jjtCreate(V5ExpressionParser p, int id) {
		return new ASTMultiPartIdentifier(p, id);
	}
	
	public static final String PROP_STRING_IDENTIFIER = "identifier";

	public void setIdentifier(String identifier) {
		this.setPropertyValue(PROP_STRING_IDENTIFIER, identifier);
		// The same literal key that ASTMemberUniqueName.setNativeName writes; it has no constant
		// in this class.
		this.setPropertyValue("nativeName", identifier);
	}

	public String getIdentifier() {
		return (String)this.getPropertyValue(PROP_STRING_IDENTIFIER);
	}
}
