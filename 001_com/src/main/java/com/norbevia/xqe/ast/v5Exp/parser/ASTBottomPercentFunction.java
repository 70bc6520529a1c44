/*
 * A parse-tree node holding no extra state, built by either jjtCreate factory, with or without a
 * parser. Traversal goes through jjtAccept, which returns the result of the visitor's overload.
 */
package com.norbevia.xqe.ast.v5Exp.parser;

public class ASTBottomPercentFunction extends SimpleNode {

    public ASTBottomPercentFunction(int id) {
        super(id);
    }

    public ASTBottomPercentFunction(V5ExpressionParser p, int id) {
        super(p, id);
    }

    public static Node jjtCreate(int id) {
        return new ASTBottomPercentFunction(id);
    }

    public static Node jjtCreate(V5ExpressionParser p, int id) {
        return new ASTBottomPercentFunction(p, id);
    }

    @Override
    public Object jjtAccept(V5ExpressionParserVisitor visitor, Object data) {
        return visitor.visit(this, data);
    }

}
