/*
 * Parse-tree node for a starts-with test; beyond its factories, visitor dispatch and createNode it
 * inherits everything, including how its type is reported, from ASTBooleanExpression.
 */
package com.norbevia.xqe.ast.v5Exp_new2.parser;

public class ASTStartsWithExpression extends ASTBooleanExpression {

	public ASTStartsWithExpression(int id) {
	    super(id);
	}
	
	public ASTStartsWithExpression(V5ExpressionParser p, int id) {
		super(p, id);
	}

	public static Node jjtCreate(int id) {
	    return new ASTStartsWithExpression(id);
	}
	
	public static Node jjtCreate(V5ExpressionParser p, int id) {
		  return new ASTStartsWithExpression(p, id);
	}
	/** Accept the visitor. **/
	public Object jjtAccept(V5ExpressionParserVisitor visitor, Object data) {
		return visitor.visit(this, data);
	}

	/**
	 * Gives a new instance of this class carrying the same id.
	 */
	@Override
	protected SimpleNode createNode() {
	  return new ASTStartsWithExpression(id);
	}
}
