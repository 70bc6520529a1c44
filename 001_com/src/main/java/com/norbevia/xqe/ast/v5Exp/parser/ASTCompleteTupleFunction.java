/*
 * Parse-tree node for the complete tuple function, produced by the jjtCreate factories and
 * dispatched to visitors; it adds no data beyond SimpleNode.
 */
package com.norbevia.xqe.ast.v5Exp.parser;

public class ASTCompleteTupleFunction extends SimpleNode {

	public ASTCompleteTupleFunction(int id) {
		super(id);
	}

	public ASTCompleteTupleFunction(V5ExpressionParser p, int id) {
		super(p, id);
	}

	/** Factory method for jjtree. */
	public static Node jjtCreate(int id) {
		return new ASTCompleteTupleFunction(id);
	}

	/** Factory method for jjtree. */
	public static Node jjtCreate(V5ExpressionParser p, int id) {
		return new ASTCompleteTupleFunction(p, id);
	}

	/** Accept the visitor. **/
	@Override
	public Object jjtAccept(V5ExpressionParserVisitor visitor, Object data) {
		// The call resolves to the visitor method whose parameter is this class.
		return visitor.visit(this, data);
	}
}
