/*
 * A parse-tree node that adds nothing to the inherited node except construction and visiting. The
 * jjtCreate factories build it, and jjtAccept dispatches it to the visitor by its concrete type.
 */
package com.norbevia.xqe.ast.v5Exp.parser;

public class ASTBetweenExpression extends SimpleNode {

    public ASTBetweenExpression(int id) {
        super(id);
    }

    public ASTBetweenExpression(V5ExpressionParser p, int id) {
        super(p, id);
    }

    public static Node jjtCreate(int id) {
        return new ASTBetweenExpression(id);
    }

    public static Node jjtCreate(V5ExpressionParser p, int id) {
        return new ASTBetweenExpression(p, id);
    }

    @Override
    public Object jjtAccept(V5ExpressionParserVisitor visitor, Object data) {
        return visitor.visit(this, data);
    }

}
