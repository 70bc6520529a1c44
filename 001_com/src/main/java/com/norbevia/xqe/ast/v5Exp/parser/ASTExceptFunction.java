/*
 * Parse-tree node for the except function. Apart from visitor dispatch, it records a single
 * boolean flag under the "all" property key.
 */
package com.norbevia.xqe.ast.v5Exp.parser;

public class ASTExceptFunction extends SimpleNode {

	public ASTExceptFunction(int id) {
		super(id);
	}

	public ASTExceptFunction(V5ExpressionParser p, int id) {
		super(p, id);
	}

	/** Factory method for jjtree. */
	public static Node jjtCreate(int id) {
		return new ASTExceptFunction(id);
	}

	/** Factory method for jjtree. */
	public static Node jjtCreate(V5ExpressionParser p, int id) {
		return new ASTExceptFunction(p, id);
	}

	/** Accept the visitor. **/
	@Override
	public Object jjtAccept(V5ExpressionParserVisitor visitor, Object data) {
		return visitor.visit(this, data);
	}

	public static final String PROP_BOOLEAN_ALL = "all";
	
	public void setAll(boolean all) {
		// Stores the flag that the parser supplies. The class has no getter, so readers fetch the
		// flag by the PROP_BOOLEAN_ALL key.
		setPropertyValue(PROP_BOOLEAN_ALL, all);
	}
}
