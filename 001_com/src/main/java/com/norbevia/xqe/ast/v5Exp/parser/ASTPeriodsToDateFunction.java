/*
 * Parse-tree node type with no fields; the id-only and parser-taking factories match the two
 * constructors, and jjtAccept dispatches it to visitors.
 */
package com.norbevia.xqe.ast.v5Exp.parser;

public class ASTPeriodsToDateFunction extends SimpleNode
{
	public ASTPeriodsToDateFunction(int id)
    {
        super(id);
    }

    public ASTPeriodsToDateFunction(V5ExpressionParser p, int id)
    {
        super(p, id);
    }


    /** Accept the visitor. **/
    public Object jjtAccept(V5ExpressionParserVisitor visitor, Object data)
    {
        // The visitor's result is returned unchanged, with data forwarded as given.
        return visitor.visit(this, data);
    }
    public static Node jjtCreate(int id) {
		return new ASTPeriodsToDateFunction(id);
	}

	public static Node jjtCreate(V5ExpressionParser p, int id) {
		return new ASTPeriodsToDateFunction(p, id);
	}

	
}
