/*
 * A parse-tree node with no fields of its own, created by either static jjtCreate factory.
 * Traversal reaches it through jjtAccept, which hands it to the visitor's matching overload.
 */
package com.norbevia.xqe.ast.v5Exp.parser;

public class ASTAggregateTupleClause extends SimpleNode {

    public ASTAggregateTupleClause(int id) {
        super(id);
    }

    public ASTAggregateTupleClause(V5ExpressionParser p, int id) {
        super(p, id);
    }

    public static Node jjtCreate(int id) {
        return new ASTAggregateTupleClause(id);
    }

    public static Node jjtCreate(V5ExpressionParser p, int id) {
        return new ASTAggregateTupleClause(p, id);
    }

    @Override
    public Object jjtAccept(V5ExpressionParserVisitor visitor, Object data) {
        return visitor.visit(this, data);
    }

}
