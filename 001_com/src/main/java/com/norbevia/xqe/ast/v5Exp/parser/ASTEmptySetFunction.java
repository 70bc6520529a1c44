/*
 * Parse-tree node for the empty set function, built by the jjtree factories and walked by
 * visitors; it holds nothing beyond SimpleNode.
 */
package com.norbevia.xqe.ast.v5Exp.parser;

public class ASTEmptySetFunction extends SimpleNode {

	public ASTEmptySetFunction(int id) {
		super(id);
	}

	public ASTEmptySetFunction(V5ExpressionParser p, int id) {
		super(p, id);
	}

	/** Factory method for jjtree. */
	public static Node jjtCreate(int id) {
		return new ASTEmptySetFunction(id);
	}

	/** Factory method for jjtree. */
	public static Node jjtCreate(V5ExpressionParser p, int id) {
		return new ASTEmptySetFunction(p, id);
	}

	/** Accept the visitor. **/
	@Override
	public Object jjtAccept(V5ExpressionParserVisitor visitor, Object data) {
		// Double dispatch onto the visitor overload declared for this class.
		return visitor.visit(this, data);
	}
}
