/*
 * Parse-tree node for the first-from-set function, produced by the generated parser's factories
 * and consumed by visitors; it adds nothing to SimpleNode.
 */
package com.norbevia.xqe.ast.v5Exp.parser;

public class ASTFirstFromSetFunction extends SimpleNode {

	public ASTFirstFromSetFunction(int id) {
		super(id);
	}

	public ASTFirstFromSetFunction(V5ExpressionParser p, int id) {
		super(p, id);
	}

	/** Factory method for jjtree. */
	public static Node jjtCreate(int id) {
		// The id alone is forwarded to SimpleNode; no parser is attached by this factory.
		return new ASTFirstFromSetFunction(id);
	}

	/** Factory method for jjtree. */
	public static Node jjtCreate(V5ExpressionParser p, int id) {
		return new ASTFirstFromSetFunction(p, id);
	}

	/** Accept the visitor. **/
	@Override
	public Object jjtAccept(V5ExpressionParserVisitor visitor, Object data) {
		return visitor.visit(this, data);
	}
}
