/*
 * A parse-tree node carrying no state beyond the inherited node. It is created through jjtCreate
 * and passes itself to the visitor's matching method in jjtAccept.
 */
package com.norbevia.xqe.ast.v5Exp.parser;

public class ASTCaptionFunction extends SimpleNode {

    public ASTCaptionFunction(int id) {
        super(id);
    }

    public ASTCaptionFunction(V5ExpressionParser p, int id) {
        super(p, id);
    }

    public static Node jjtCreate(int id) {
        return new ASTCaptionFunction(id);
    }

    public static Node jjtCreate(V5ExpressionParser p, int id) {
        return new ASTCaptionFunction(p, id);
    }

    @Override
    public Object jjtAccept(V5ExpressionParserVisitor visitor, Object data) {
        return visitor.visit(this, data);
    }

}
