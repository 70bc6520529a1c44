/*
 * A parse-tree node that adds three subtype codes to the inherited node and no other state. It is
 * built through the jjtCreate factories and visited through jjtAccept.
 */
package com.norbevia.xqe.ast.v5Exp.parser;

public class ASTAggregateBreakClause extends SimpleNode {

    /**
     * The codes 0, 1 and 2 are only declared here; this class never reads or assigns them.
     */
    public static final int SUBTYPE_BREAK_FOR_REPORT = 0;

    public static final int SUBTYPE_BREAK_FOR_ALL = 1;

    public static final int SUBTYPE_BREAK_FOR_ANY = 2;

    public ASTAggregateBreakClause(int id) {
        super(id);
    }

    public ASTAggregateBreakClause(V5ExpressionParser p, int id) {
        super(p, id);
    }

    public static Node jjtCreate(int id) {
        return new ASTAggregateBreakClause(id);
    }

    public static Node jjtCreate(V5ExpressionParser p, int id) {
        return new ASTAggregateBreakClause(p, id);
    }

    @Override
    public Object jjtAccept(V5ExpressionParserVisitor visitor, Object data) {
        // The call goes to the visitor overload for this class, and its result is passed back
        // unchanged.
        return visitor.visit(this, data);
    }
}
