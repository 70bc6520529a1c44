/*
 * A parse-tree node with no fields or logic of its own beyond the inherited node. It is built
 * through either jjtCreate factory and visited through jjtAccept.
 */
package com.norbevia.xqe.ast.v5Exp.parser;

public class ASTAggregateAtClause extends SimpleNode {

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

    @Override
    public Object jjtAccept(V5ExpressionParserVisitor visitor, Object data) {
        // Returns whatever the visitor's overload for this class returns.
        return visitor.visit(this, data);
    }

}
