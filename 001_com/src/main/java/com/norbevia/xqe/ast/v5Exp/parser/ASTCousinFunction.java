/*
 * Parse-tree node for the cousin function, built by the generated parser and consumed by visitors;
 * it keeps no fields of its own.
 */
package com.norbevia.xqe.ast.v5Exp.parser;

public class ASTCousinFunction extends SimpleNode {

	public ASTCousinFunction(int id) {
		super(id);
	}

	public ASTCousinFunction(V5ExpressionParser p, int id) {
		super(p, id);
	}

	/** Factory method for jjtree. */
	public static Node jjtCreate(int id) {
		return new ASTCousinFunction(id);
	}

	/** Factory method for jjtree. */
	public static Node jjtCreate(V5ExpressionParser p, int id) {
		return new ASTCousinFunction(p, id);
	}

	/** Accept the visitor. **/
	@Override
	public Object jjtAccept(V5ExpressionParserVisitor visitor, Object data) {
		// Double dispatch that lets the visitor choose the overload written for this class.
		return visitor.visit(this, data);
	}
}
