/*
 * Aggregate-function node subtype with no fields of its own; its jjtAccept override gives the
 * visitor a separate overload to bind.
 */
package com.norbevia.xqe.ast.v5Exp.parser;

public class ASTMovingAndRunningSummaryFunction extends ASTAggregateFunction
{
	public ASTMovingAndRunningSummaryFunction(int id)
    {
        super(id);
    }

    public ASTMovingAndRunningSummaryFunction(V5ExpressionParser p, int id)
    {
        super(p, id);
    }


    @Override
	public Object jjtAccept(V5ExpressionParserVisitor visitor, Object data)
    {
        // Returns whatever the visitor produces for this node, with data forwarded as given.
        return visitor.visit(this, data);
    }
    public static Node jjtCreate(int id) {
		return new ASTMovingAndRunningSummaryFunction(id);
	}

	public static Node jjtCreate(V5ExpressionParser p, int id) {
		return new ASTMovingAndRunningSummaryFunction(p, id);
	}
	
}
