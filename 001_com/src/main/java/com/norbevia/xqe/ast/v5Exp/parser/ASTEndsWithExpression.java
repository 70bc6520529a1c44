/*
 * Parse-tree node for an ends-with expression, produced through the jjtCreate factories and handed
 * to visitors; it adds no state of its own.
 */
package com.norbevia.xqe.ast.v5Exp.parser;

public class ASTEndsWithExpression extends SimpleNode {

	public ASTEndsWithExpression(int id) {
		super(id);
	}

	public ASTEndsWithExpression(V5ExpressionParser p, int id) {
		super(p, id);
	}

	/** Factory method for jjtree. */
	public static Node jjtCreate(int id) {
		return new ASTEndsWithExpression(id);
	}

	/** Factory method for jjtree. */
	public static Node jjtCreate(V5ExpressionParser p, int id) {
		// Factory that the generated parser uses; the parser reference is passed on to SimpleNode.
		return new ASTEndsWithExpression(p, id);
	}

	/** Accept the visitor. **/
	@Override
	public Object jjtAccept(V5ExpressionParserVisitor visitor, Object data) {
		return visitor.visit(this, data);
	}
}
