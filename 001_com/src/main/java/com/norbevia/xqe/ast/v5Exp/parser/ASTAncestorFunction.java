/*
 * A parse-tree node with no members beyond its constructors, factories and visitor hook. jjtCreate
 * builds it with or without a parser, and jjtAccept passes it to the matching visitor overload.
 */
package com.norbevia.xqe.ast.v5Exp.parser;

public class ASTAncestorFunction extends SimpleNode {

    public ASTAncestorFunction(int id) {
        super(id);
    }

    public ASTAncestorFunction(V5ExpressionParser p, int id) {
        super(p, id);
    }

    public static Node jjtCreate(int id) {
        return new ASTAncestorFunction(id);
    }

    public static Node jjtCreate(V5ExpressionParser p, int id) {
        return new ASTAncestorFunction(p, id);
    }

    @Override
    public Object jjtAccept(V5ExpressionParserVisitor visitor, Object data) {
        return visitor.visit(this, data);
    }

}
