/*
 * Parse-tree node type with no properties, constructed by jjtCreate and routed to visitors by
 * jjtAccept.
 */
package com.norbevia.xqe.ast.v5Exp.parser;

public class ASTParentFunction extends SimpleNode {
	public ASTParentFunction(int id) {
		super(id);
	}

	public ASTParentFunction(V5ExpressionParser p, int id) {
		super(p, id);
	}

	/** Accept the visitor. **/
	public Object jjtAccept(V5ExpressionParserVisitor visitor, Object data) {
		// Overload resolution binds the ASTParentFunction visit method.
		return visitor.visit(this, data);
	}
	public static Node jjtCreate(int id) {
		return new ASTParentFunction(id);
	}

	public static Node jjtCreate(V5ExpressionParser p, int id) {
		return new ASTParentFunction(p, id);
	}

	
}
