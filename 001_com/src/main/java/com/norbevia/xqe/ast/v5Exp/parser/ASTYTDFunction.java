/*
 * Parse-tree node with no fields of its own; the two jjtCreate factories mirror the constructors,
 * and jjtAccept dispatches to the visitor overload for this class.
 */
package com.norbevia.xqe.ast.v5Exp.parser;

public class ASTYTDFunction extends SimpleNode {
    public ASTYTDFunction(int id) {
        super(id);
    }

    public ASTYTDFunction(V5ExpressionParser p, int id) {
        super(p, id);
    }

    public static Node jjtCreate(int id) {
        return new ASTYTDFunction(id);
    }

    public static Node jjtCreate(V5ExpressionParser p, int id) {
        return new ASTYTDFunction(p, id);
    }

    public Object jjtAccept(V5ExpressionParserVisitor visitor, Object data) {
    	return visitor.visit(this, data);
    }
}
