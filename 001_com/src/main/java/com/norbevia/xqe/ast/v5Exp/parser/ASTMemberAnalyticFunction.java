/*
 * Aggregate-function node subtype that adds only factories and its own visitor hook;
 * ASTMemberForecastFunction builds on it.
 */
package com.norbevia.xqe.ast.v5Exp.parser;

public class ASTMemberAnalyticFunction extends ASTAggregateFunction {
	
	public ASTMemberAnalyticFunction(int id){
		super(id);
	}
	public ASTMemberAnalyticFunction(V5ExpressionParser p, int id) {
		super(p, id);
	}
	public static Node jjtCreate(int id) {
		return new ASTMemberAnalyticFunction(id);
	}

	public static Node jjtCreate(V5ExpressionParser p, int id) {
		return new ASTMemberAnalyticFunction(p, id);
	}
	
	@Override
	public Object jjtAccept(V5ExpressionParserVisitor visitor, Object data) {
        // Overriding here makes visitors receive this subtype's overload rather than the one
        // chosen for ASTAggregateFunction.
        return visitor.visit(this, data);
    }
}
