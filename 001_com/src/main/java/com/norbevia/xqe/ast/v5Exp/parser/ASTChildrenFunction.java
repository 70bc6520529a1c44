/*
 * Parse-tree node for the children function, built by the generated parser through the jjtCreate
 * factories; it adds no state of its own beyond SimpleNode.
 */
package com.norbevia.xqe.ast.v5Exp.parser;

public class ASTChildrenFunction extends SimpleNode {

	public ASTChildrenFunction(int id) {
		super(id);
	}

	public ASTChildrenFunction(V5ExpressionParser p, int id) {
		super(p, id);
	}

	/** Factory method for jjtree. */
	public static Node jjtCreate(int id) {
		return new ASTChildrenFunction(id);
	}

	/** Factory method for jjtree. */
	public static Node jjtCreate(V5ExpressionParser p, int id) {
		return new ASTChildrenFunction(p, id);
	}

	/** Accept the visitor. **/
	@Override
	public Object jjtAccept(V5ExpressionParserVisitor visitor, Object data) {
		// Double dispatch that resolves to the visitor overload for this exact class.
		return visitor.visit(this, data);
	}
}
