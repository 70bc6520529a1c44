/*
 * Parse-tree node for an analytic function over values; it adds only factories, visitor dispatch
 * and createNode to what ASTAggregateFunction provides.
 */
package com.norbevia.xqe.ast.v5Exp_new2.parser;

public class ASTValueAnalyticFunction extends ASTAggregateFunction
{
	
	public ASTValueAnalyticFunction(int i)
	{
		super(i);
	}

	public ASTValueAnalyticFunction(V5ExpressionParser p, int i)
	{
		super(p, i);
	}

	public static Node jjtCreate(V5ExpressionParser p, int id)
	{
		return new ASTValueAnalyticFunction(p, id);
	}
	
	public static Node jjtCreate(int id)
	{
		return new ASTValueAnalyticFunction(id);
	}
	
	public Object jjtAccept(V5ExpressionParserVisitor visitor, Object data)
	{
		return visitor.visit(this, data);
	}
	
	/**
	 * Returns a new node of this class with the same id.
	 */
	@Override
	protected SimpleNode createNode() {
	  return new ASTValueAnalyticFunction(id);
	}
	
}
