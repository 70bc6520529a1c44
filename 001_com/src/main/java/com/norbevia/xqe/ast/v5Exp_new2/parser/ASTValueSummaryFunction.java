/*
 * Parse-tree node for a summary function over values; it adds a property key, factories, visitor
 * dispatch and createNode to ASTAggregateFunction.
 */
package com.norbevia.xqe.ast.v5Exp_new2.parser;

public class ASTValueSummaryFunction extends ASTAggregateFunction {
	
	public static final String PROP_BOOLEAN_DECOMPOSABLE="decomposable";
	public ASTValueSummaryFunction(int id) {
		super(id);
	}
	
	public ASTValueSummaryFunction(V5ExpressionParser p, int id) {
		super(p, id);
	}

	public static Node jjtCreate(int id) {
		return new ASTValueSummaryFunction(id);
	}

	public static Node jjtCreate(V5ExpressionParser p, int id) {
		return new ASTValueSummaryFunction(p, id);
	}

	// Accept the visitor.
	public Object jjtAccept(V5ExpressionParserVisitor visitor, Object data) {
		return visitor.visit(this, data);
	}

	/**
	 * Returns a new node of this class with the same id.
	 */
	@Override
	protected SimpleNode createNode() {
		return new ASTValueSummaryFunction(id);
	}
}
