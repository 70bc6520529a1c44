/*
 * A parse-tree node with no state of its own, made by either jjtCreate factory. Visiting it calls
 * the visitor's overload for this class and returns that result.
 */
package com.norbevia.xqe.ast.v5Exp.parser;

public class ASTAncestorsFunction extends SimpleNode {

    public ASTAncestorsFunction(int id) {
        super(id);
    }

    public ASTAncestorsFunction(V5ExpressionParser p, int id) {
        super(p, id);
    }

    public static Node jjtCreate(int id) {
        return new ASTAncestorsFunction(id);
    }

    public static Node jjtCreate(V5ExpressionParser p, int id) {
        return new ASTAncestorsFunction(p, id);
    }

    @Override
    public Object jjtAccept(V5ExpressionParserVisitor visitor, Object data) {
        return visitor.visit(this, data);
    }

}
