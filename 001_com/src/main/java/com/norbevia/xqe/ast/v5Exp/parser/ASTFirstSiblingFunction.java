/*
 * Parse-tree node for the first sibling function, built through the jjtree factories and handed to
 * visitors; it keeps no fields beyond SimpleNode.
 */
package com.norbevia.xqe.ast.v5Exp.parser;

public class ASTFirstSiblingFunction extends SimpleNode {

	public ASTFirstSiblingFunction(int id) {
		super(id);
	}

	public ASTFirstSiblingFunction(V5ExpressionParser p, int id) {
		super(p, id);
	}

	/** Factory method for jjtree. */
	public static Node jjtCreate(int id) {
		return new ASTFirstSiblingFunction(id);
	}

	/** Factory method for jjtree. */
	public static Node jjtCreate(V5ExpressionParser p, int id) {
		return new ASTFirstSiblingFunction(p, id);
	}

	/** Accept the visitor. **/
	@Override
	public Object jjtAccept(V5ExpressionParserVisitor visitor, Object data) {
		// Double dispatch that selects the visitor overload for this exact class.
		return visitor.visit(this, data);
	}
}
