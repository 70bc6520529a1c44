/*
 * Parse-tree node for the closing period function, created by the jjtCreate factories and handed
 * to visitors; it holds nothing beyond SimpleNode's state.
 */
package com.norbevia.xqe.ast.v5Exp.parser;

public class ASTClosingPeriodFunction extends SimpleNode {

	public ASTClosingPeriodFunction(int id) {
		super(id);
	}

	public ASTClosingPeriodFunction(V5ExpressionParser p, int id) {
		super(p, id);
	}

	/** Factory method for jjtree. */
	public static Node jjtCreate(int id) {
		return new ASTClosingPeriodFunction(id);
	}

	/** Factory method for jjtree. */
	public static Node jjtCreate(V5ExpressionParser p, int id) {
		return new ASTClosingPeriodFunction(p, id);
	}

	/** Accept the visitor. **/
	@Override
	public Object jjtAccept(V5ExpressionParserVisitor visitor, Object data) {
		// Passing this picks the visitor overload typed for this class at compile time.
		return visitor.visit(this, data);
	}
}
