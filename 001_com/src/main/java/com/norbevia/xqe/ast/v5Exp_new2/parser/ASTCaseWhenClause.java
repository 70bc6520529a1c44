/*
 * Parse-tree node for one WHEN clause of a CASE expression, with no properties of its own;
 * ASTCaseExpression reads its second child as the clause's result expression.
 */
package com.norbevia.xqe.ast.v5Exp_new2.parser;

public class ASTCaseWhenClause extends SimpleNode {

	// Constructors
	public ASTCaseWhenClause(int id) {
	    super(id);
	}
	
	public ASTCaseWhenClause(V5ExpressionParser p, int id) {
	    super(p, id);
	}
	
	public static Node jjtCreate(int id) {
	    return new ASTCaseWhenClause(id);
	}
	
	public static Node jjtCreate(V5ExpressionParser p, int id) {
	    return new ASTCaseWhenClause(p, id);
	}
	
	public Object jjtAccept(V5ExpressionParserVisitor visitor, Object data) {
	    return visitor.visit(this, data);
	}
	
	protected SimpleNode createNode()
    {
        return new ASTCaseWhenClause(id);
    }
}
