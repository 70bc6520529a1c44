/*
 * Parse-tree node type with no data of its own; jjtCreate constructs it, and jjtAccept forwards it
 * to the visitor's type-specific visit method.
 */
package com.norbevia.xqe.ast.v5Exp.parser;

public class ASTOrdinalFunction extends SimpleNode
{
	public ASTOrdinalFunction(int id)
    {
        super(id);
    }

    public ASTOrdinalFunction(V5ExpressionParser p, int id)
    {
        super(p, id);
    }


    /** Accept the visitor. **/
    public Object jjtAccept(V5ExpressionParserVisitor visitor, Object data)
    {
        // Returns the visitor's result unchanged.
        return visitor.visit(this, data);
    }
    public static Node jjtCreate(int id) {
		return new ASTOrdinalFunction(id);
	}

	public static Node jjtCreate(V5ExpressionParser p, int id) {
		return new ASTOrdinalFunction(p, id);
	}

	
}
