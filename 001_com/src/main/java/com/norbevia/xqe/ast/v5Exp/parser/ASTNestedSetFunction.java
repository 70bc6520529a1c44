/*
 * Parse-tree node with no state beyond SimpleNode; jjtCreate builds it and jjtAccept hands it to
 * visitors.
 */
package com.norbevia.xqe.ast.v5Exp.parser;

public class ASTNestedSetFunction extends SimpleNode {
	public ASTNestedSetFunction(int id) {
		super(id);
	}

	public ASTNestedSetFunction(V5ExpressionParser p, int id) {
		super(p, id);
	}

	/** Accept the visitor. **/
	public Object jjtAccept(V5ExpressionParserVisitor visitor, Object data) {
		// Double dispatch selects the ASTNestedSetFunction overload of visit.
		return visitor.visit(this, data);
	}
	public static Node jjtCreate(int id) {
		return new ASTNestedSetFunction(id);
	}

	public static Node jjtCreate(V5ExpressionParser p, int id) {
		return new ASTNestedSetFunction(p, id);
	}

	
}
