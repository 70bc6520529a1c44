/*
 * Parse-tree node with no state of its own: the constructors pass the id and optional parser to
 * SimpleNode, and jjtAccept hands the node to the visitor's overload for this class.
 */
package com.norbevia.xqe.ast.v5Exp.parser;

public class ASTVariableArgumentList extends SimpleNode {
    public ASTVariableArgumentList(int id) {
        super(id);
    }

    public ASTVariableArgumentList(V5ExpressionParser p, int id) {
        super(p, id);
    }

    public static Node jjtCreate(int id) {
        return new ASTVariableArgumentList(id);
    }

    public static Node jjtCreate(V5ExpressionParser p, int id) {
        return new ASTVariableArgumentList(p, id);
    }

    public Object jjtAccept(V5ExpressionParserVisitor visitor, Object data) {
    	return visitor.visit(this, data);
    }
}
