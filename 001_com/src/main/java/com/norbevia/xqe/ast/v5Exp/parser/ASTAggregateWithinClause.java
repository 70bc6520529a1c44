/*
 * A parse-tree node that declares three subtype codes and keeps no other state. It is built
 * through the jjtCreate factories and visited through jjtAccept.
 */
package com.norbevia.xqe.ast.v5Exp.parser;

public class ASTAggregateWithinClause extends SimpleNode {

    /**
     * The codes run from 0 to 2, but this class neither stores nor checks them, so any meaning
     * comes from code that uses the node.
     */
    public static final int SUBTYPE_WITHIN_SET = 0;

    public static final int SUBTYPE_WITHIN_DETAIL = 1;

    public static final int SUBTYPE_WITHIN_AGGREGATE = 2;

    public ASTAggregateWithinClause(int id) {
        super(id);
    }

    public ASTAggregateWithinClause(V5ExpressionParser p, int id) {
        super(p, id);
    }

    public static Node jjtCreate(int id) {
        return new ASTAggregateWithinClause(id);
    }

    public static Node jjtCreate(V5ExpressionParser p, int id) {
        return new ASTAggregateWithinClause(p, id);
    }

    @Override
    public Object jjtAccept(V5ExpressionParserVisitor visitor, Object data) {
        return visitor.visit(this, data);
    }

}
