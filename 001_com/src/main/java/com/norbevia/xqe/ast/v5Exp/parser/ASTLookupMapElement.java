/*
 * Parse-tree node holding nothing beyond SimpleNode's own state; the static jjtCreate factories
 * build it, and visitors handle it by double dispatch in jjtAccept.
 */
package com.norbevia.xqe.ast.v5Exp.parser;

public class ASTLookupMapElement extends SimpleNode
{
	public ASTLookupMapElement(int id)
    {
        super(id);
    }

    public ASTLookupMapElement(V5ExpressionParser p, int id)
    {
        super(p, id);
    }


    /** Accept the visitor. **/
    public Object jjtAccept(V5ExpressionParserVisitor visitor, Object data)
    {
        return visitor.visit(this, data);
    }
    public static Node jjtCreate(int id) {
		return new ASTLookupMapElement(id);
	}

	/**
	 * Passes the parser on to SimpleNode, unlike the id-only factory above.
	 */
	public static Node jjtCreate(V5ExpressionParser p, int id) {
		return new ASTLookupMapElement(p, id);
	}

	
}
