/*
 * Parse-tree node type with no extra properties; jjtCreate builds it, and jjtAccept routes it to
 * the matching visit overload of V5ExpressionParserVisitor.
 */
package com.norbevia.xqe.ast.v5Exp.parser;

public class ASTMTDFunction extends SimpleNode
{
	public ASTMTDFunction(int id)
    {
        super(id);
    }

    public ASTMTDFunction(V5ExpressionParser p, int id)
    {
        super(p, id);
    }


    /** Accept the visitor. **/
    @Override
	public Object jjtAccept(V5ExpressionParserVisitor visitor, Object data)
    {
        // The data argument is handed to the visitor untouched.
        return visitor.visit(this, data);
    }
    public static Node jjtCreate(int id) {
		return new ASTMTDFunction(id);
	}

	public static Node jjtCreate(V5ExpressionParser p, int id) {
		return new ASTMTDFunction(p, id);
	}

	
}
