/*
 * Parse-tree node adding no properties to SimpleNode; static jjtCreate factories build it, and
 * jjtAccept lets visitors handle it by its own type.
 */
package com.norbevia.xqe.ast.v5Exp.parser;

public class ASTOpeningPeriodFunction extends SimpleNode
{
	public ASTOpeningPeriodFunction(int id)
    {
        super(id);
    }

    public ASTOpeningPeriodFunction(V5ExpressionParser p, int id)
    {
        super(p, id);
    }


    /** Accept the visitor. **/
    public Object jjtAccept(V5ExpressionParserVisitor visitor, Object data)
    {
        // The result is the visitor's return value.
        return visitor.visit(this, data);
    }
    public static Node jjtCreate(int id) {
		return new ASTOpeningPeriodFunction(id);
	}

	public static Node jjtCreate(V5ExpressionParser p, int id) {
		return new ASTOpeningPeriodFunction(p, id);
	}

	
}
