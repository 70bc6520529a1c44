/*
 * Parse-tree node for the current measure function, created through the jjtCreate factories and
 * visited like the other nodes; it holds no extra state.
 */
package com.norbevia.xqe.ast.v5Exp.parser;

public class ASTCurrentMeasureFunction extends SimpleNode {

	public ASTCurrentMeasureFunction(int id) {
		super(id);
	}

	public ASTCurrentMeasureFunction(V5ExpressionParser p, int id) {
		super(p, id);
	}

	/** Factory method for jjtree. */
	public static Node jjtCreate(int id) {
		return new ASTCurrentMeasureFunction(id);
	}

	/** Factory method for jjtree. */
	public static Node jjtCreate(V5ExpressionParser p, int id) {
		return new ASTCurrentMeasureFunction(p, id);
	}

	/** Accept the visitor. **/
	@Override
	public Object jjtAccept(V5ExpressionParserVisitor visitor, Object data) {
		// Passing this as the argument selects the visitor overload for this exact type.
		return visitor.visit(this, data);
	}
}
