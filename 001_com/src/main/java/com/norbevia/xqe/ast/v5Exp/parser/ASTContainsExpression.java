/*
 * Parse-tree node for a contains expression, created through the jjtree factories and handed to a
 * visitor; it adds no state beyond SimpleNode.
 */
package com.norbevia.xqe.ast.v5Exp.parser;

public class ASTContainsExpression extends SimpleNode {

	public ASTContainsExpression(int id) {
		super(id);
	}

	public ASTContainsExpression(V5ExpressionParser p, int id) {
		// This variant also passes the parser on to SimpleNode along with the node id.
		super(p, id);
	}

	/** Factory method for jjtree. */
	public static Node jjtCreate(int id) {
		return new ASTContainsExpression(id);
	}

	/** Factory method for jjtree. */
	public static Node jjtCreate(V5ExpressionParser p, int id) {
		return new ASTContainsExpression(p, id);
	}

	/** Accept the visitor. **/
	@Override
	public Object jjtAccept(V5ExpressionParserVisitor visitor, Object data) {
		return visitor.visit(this, data);
	}
}
