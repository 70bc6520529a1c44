/*
 * Parse-tree node for the current member function, made by the jjtree factories and dispatched to
 * visitors; it carries nothing beyond SimpleNode's state.
 */
package com.norbevia.xqe.ast.v5Exp.parser;

public class ASTCurrentMemberFunction extends SimpleNode {

	public ASTCurrentMemberFunction(int id) {
		super(id);
	}

	public ASTCurrentMemberFunction(V5ExpressionParser p, int id) {
		super(p, id);
	}

	/** Factory method for jjtree. */
	public static Node jjtCreate(int id) {
		return new ASTCurrentMemberFunction(id);
	}

	/** Factory method for jjtree. */
	public static Node jjtCreate(V5ExpressionParser p, int id) {
		// Factory that jjtree calls while it builds the tree; it binds the new node to its parser.
		return new ASTCurrentMemberFunction(p, id);
	}

	/** Accept the visitor. **/
	@Override
	public Object jjtAccept(V5ExpressionParserVisitor visitor, Object data) {
		return visitor.visit(this, data);
	}
}
