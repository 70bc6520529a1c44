/*
 * Parse-tree node type adding no properties; jjtCreate builds it, and jjtAccept passes it to the
 * visitor overload for its exact type.
 */
package com.norbevia.xqe.ast.v5Exp.parser;

public class ASTQTDFunction extends SimpleNode
{
	public ASTQTDFunction(int id)
    {
        super(id);
    }

    public ASTQTDFunction(V5ExpressionParser p, int id)
    {
        super(p, id);
    }


    /** Accept the visitor. **/
    public Object jjtAccept(V5ExpressionParserVisitor visitor, Object data)
    {
        return visitor.visit(this, data);
    }
    public static Node jjtCreate(int id) {
		return new ASTQTDFunction(id);
	}

	public static Node jjtCreate(V5ExpressionParser p, int id) {
		// Also hands the parser to SimpleNode's constructor.
		return new ASTQTDFunction(p, id);
	}

	
}
