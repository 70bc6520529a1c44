/*
 * A parse-tree node with no fields or logic of its own. It is created through the jjtCreate
 * factories, and jjtAccept sends it to the matching visitor method.
 */
package com.norbevia.xqe.ast.v5Exp.parser;

public class ASTBottomCountFunction extends SimpleNode {

    public ASTBottomCountFunction(int id) {
        super(id);
    }

    public ASTBottomCountFunction(V5ExpressionParser p, int id) {
        super(p, id);
    }

    public static Node jjtCreate(int id) {
        return new ASTBottomCountFunction(id);
    }

    public static Node jjtCreate(V5ExpressionParser p, int id) {
        return new ASTBottomCountFunction(p, id);
    }

    @Override
    public Object jjtAccept(V5ExpressionParserVisitor visitor, Object data) {
        return visitor.visit(this, data);
    }

}
