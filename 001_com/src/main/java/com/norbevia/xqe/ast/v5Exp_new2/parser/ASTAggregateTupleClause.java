/*
 * Parse-tree node for the tuple form of an aggregate clause; it adds only factories, visitor
 * dispatch and createNode to ASTAggregateClause.
 */
package com.norbevia.xqe.ast.v5Exp_new2.parser;

public class ASTAggregateTupleClause extends ASTAggregateClause {

    public ASTAggregateTupleClause(int id) {
        super(id);
    }

    public ASTAggregateTupleClause(V5ExpressionParser p, int id) {
        super(p, id);
    }

    public static Node jjtCreate(int id) {
        return new ASTAggregateTupleClause(id);
    }

    /**
     * The overload that takes the parser forwards it to the superclass constructor; the
     * one-argument form passes only the id.
     */
    public static Node jjtCreate(V5ExpressionParser p, int id) {
        return new ASTAggregateTupleClause(p, id);
    }

    public Object jjtAccept(V5ExpressionParserVisitor visitor, Object data) {
        return visitor.visit(this, data);
    }
    
    protected SimpleNode createNode()
    {
        return new ASTAggregateTupleClause(id);
    }
}
