/*
 * A parse-tree node that adds nothing beyond constructors, factories and a visitor hook. Instances
 * come from jjtCreate, and jjtAccept dispatches them by concrete type to the visitor.
 */
package com.norbevia.xqe.ast.v5Exp.parser;

public class ASTCastFunction extends SimpleNode {

    public ASTCastFunction(int id) {
        super(id);
    }

    public ASTCastFunction(V5ExpressionParser p, int id) {
        super(p, id);
    }

    public static Node jjtCreate(int id) {
        return new ASTCastFunction(id);
    }

    public static Node jjtCreate(V5ExpressionParser p, int id) {
        return new ASTCastFunction(p, id);
    }

    @Override
    public Object jjtAccept(V5ExpressionParserVisitor visitor, Object data) {
        return visitor.visit(this, data);
    }

}
