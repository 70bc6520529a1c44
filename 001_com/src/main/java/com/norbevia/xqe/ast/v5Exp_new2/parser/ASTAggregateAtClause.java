/*
 * Parse-tree node for the "at" form of an aggregate clause; it adds only factories, visitor
 * dispatch and createNode to ASTAggregateClause.
 */
package com.norbevia.xqe.ast.v5Exp_new2.parser;

public class ASTAggregateAtClause extends ASTAggregateClause {

    public ASTAggregateAtClause(int id) {
        super(id);
    }

    public ASTAggregateAtClause(V5ExpressionParser p, int id) {
        super(p, id);
    }

    public static Node jjtCreate(int id) {
        return new ASTAggregateAtClause(id);
    }

    public static Node jjtCreate(V5ExpressionParser p, int id) {
        return new ASTAggregateAtClause(p, id);
    }

    public Object jjtAccept(V5ExpressionParserVisitor visitor, Object data) {
        return visitor.visit(this, data);
    }
    
    protected SimpleNode createNode()
    {
        // Builds a fresh node from the id alone; the parser reference is not passed to the new
        // instance.
        return new ASTAggregateAtClause(id);
    }
    
}
