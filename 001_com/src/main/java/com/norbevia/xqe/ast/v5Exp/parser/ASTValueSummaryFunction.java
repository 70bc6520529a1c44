/*
 * Parse-tree node that inherits everything from ASTAggregateFunction and adds only the jjtCreate
 * factories and visitor dispatch.
 */
package com.norbevia.xqe.ast.v5Exp.parser;

public class ASTValueSummaryFunction extends ASTAggregateFunction {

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

    /**
     * Static typing selects the visit overload for this class, so visitors can tell it apart from
     * other aggregate nodes.
     */
    public Object jjtAccept(V5ExpressionParserVisitor visitor, Object data) {
    	return visitor.visit(this, data);
    }
}
