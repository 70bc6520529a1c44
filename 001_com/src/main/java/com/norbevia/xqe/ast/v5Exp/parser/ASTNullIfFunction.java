/*
 * Parse-tree node with no fields of its own, created through jjtCreate and dispatched through
 * jjtAccept.
 */
package com.norbevia.xqe.ast.v5Exp.parser;

public class ASTNullIfFunction extends SimpleNode {

    public ASTNullIfFunction(int id) {
        super(id);
    }

    public ASTNullIfFunction(V5ExpressionParser p, int id) {
        super(p, id);
    }
    /** Accept the visitor. **/
    public Object jjtAccept(V5ExpressionParserVisitor visitor, Object data) {
        // The visit overload is chosen at compile time from this class's type.
        return visitor.visit(this, data);
    }
    public static Node jjtCreate(int id) {
		return new ASTNullIfFunction(id);
	}

	public static Node jjtCreate(V5ExpressionParser p, int id) {
		return new ASTNullIfFunction(p, id);
	}

    
}
