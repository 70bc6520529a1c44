/*
 * Parse-tree node for the coalesce function, made by the jjtree factories and walked by a
 * V5ExpressionParserVisitor; it carries no extra fields.
 */
package com.norbevia.xqe.ast.v5Exp.parser;

public class ASTCoalesceFunction extends SimpleNode {

	public ASTCoalesceFunction(int id) {
		super(id);
	}

	public ASTCoalesceFunction(V5ExpressionParser p, int id) {
		super(p, id);
	}

	/** Factory method for jjtree. */
	public static Node jjtCreate(int id) {
		// The id is handed straight to SimpleNode, which keeps the node kind.
		return new ASTCoalesceFunction(id);
	}

	/** Factory method for jjtree. */
	public static Node jjtCreate(V5ExpressionParser p, int id) {
		return new ASTCoalesceFunction(p, id);
	}

	/** Accept the visitor. **/
	@Override
	public Object jjtAccept(V5ExpressionParserVisitor visitor, Object data) {
		return visitor.visit(this, data);
	}
}
