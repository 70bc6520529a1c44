/*
 * Parse-tree node carrying no data beyond SimpleNode; the jjtCreate factories mirror the two
 * constructors, and jjtAccept returns whatever the visitor's overload for this class returns.
 */
package com.norbevia.xqe.ast.v5Exp.parser;

public class ASTWTDFunction extends SimpleNode {
    public ASTWTDFunction(int id) {
        super(id);
    }

    public ASTWTDFunction(V5ExpressionParser p, int id) {
        super(p, id);
    }

    public static Node jjtCreate(int id) {
        return new ASTWTDFunction(id);
    }

    public static Node jjtCreate(V5ExpressionParser p, int id) {
        return new ASTWTDFunction(p, id);
    }

    public Object jjtAccept(V5ExpressionParserVisitor visitor, Object data) {
    	return visitor.visit(this, data);
    }
}
