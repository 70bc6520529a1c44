package com.norbevia.xqe.ast.v5Exp.parser;

/**
 * Aggregate subtype for member summary functions, overriding jjtAccept to reach its own visitor
 * overload.
 */
public class ASTMemberSummaryFunction extends ASTAggregateFunction
{
	public ASTMemberSummaryFunction(int id)
    {
        super(id);
    }

    public ASTMemberSummaryFunction(V5ExpressionParser p, int id)
    {
        super(p, id);
    }

    @Override
	public Object jjtAccept(V5ExpressionParserVisitor visitor, Object data)
    {
        return visitor.visit(this, data);
    }
    public static Node jjtCreate(int id) {
		return new ASTMemberSummaryFunction(id);
	}

	public static Node jjtCreate(V5ExpressionParser p, int id) {
		return new ASTMemberSummaryFunction(p, id);
	}
	
}
