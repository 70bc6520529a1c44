/*
 * A parse-tree node with no state of its own, built through either jjtCreate factory. jjtAccept
 * passes it to the visitor overload for this class and returns its result.
 */
package com.norbevia.xqe.ast.v5Exp.parser;

public class ASTCaseWhenClause extends SimpleNode {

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

    @Override
    public Object jjtAccept(V5ExpressionParserVisitor visitor, Object data) {
        return visitor.visit(this, data);
    }

}
