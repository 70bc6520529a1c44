/*
 * Parse-tree node carrying nothing beyond SimpleNode, built by the static factories and passed to
 * visitors through double dispatch.
 */
package com.norbevia.xqe.ast.v5Exp.parser;

public class ASTParallelPeriodFunction extends SimpleNode {
	public ASTParallelPeriodFunction(int id) {
		super(id);
	}

	public ASTParallelPeriodFunction(V5ExpressionParser p, int id) {
		super(p, id);
	}

	/** Accept the visitor. **/
	public Object jjtAccept(V5ExpressionParserVisitor visitor, Object data) {
		// The data argument and the result pass straight through.
		return visitor.visit(this, data);
	}
	public static Node jjtCreate(int id) {
		return new ASTParallelPeriodFunction(id);
	}

	public static Node jjtCreate(V5ExpressionParser p, int id) {
		return new ASTParallelPeriodFunction(p, id);
	}

	
}
