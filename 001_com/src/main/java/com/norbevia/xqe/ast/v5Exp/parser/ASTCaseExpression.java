/*
 * A parse-tree node that declares two subtype codes and otherwise adds only construction and
 * visiting. It is built through jjtCreate and dispatched to the visitor in jjtAccept.
 */
package com.norbevia.xqe.ast.v5Exp.parser;

public class ASTCaseExpression extends SimpleNode {

    /**
     * Codes 0 and 1 are only declared here; nothing in this class stores or tests them.
     */
    public static final int SUBTYPE_SIMPLE_CASE = 0;

    public static final int SUBTYPE_SEARCH_CASE = 1;

    public ASTCaseExpression(int id) {
        super(id);
    }

    public ASTCaseExpression(V5ExpressionParser p, int id) {
        super(p, id);
    }

    public static Node jjtCreate(int id) {
        return new ASTCaseExpression(id);
    }

    public static Node jjtCreate(V5ExpressionParser p, int id) {
        return new ASTCaseExpression(p, id);
    }

    @Override
    public Object jjtAccept(V5ExpressionParserVisitor visitor, Object data) {
        return visitor.visit(this, data);
    }

}
