/*
 * Parse-tree node with no state of its own: either jjtCreate factory builds it, and tree walkers
 * reach it through jjtAccept.
 */
package com.norbevia.xqe.ast.v5Exp.parser;

public class ASTLookupExpression extends SimpleNode
{
	public ASTLookupExpression(int id)
    {
        super(id);
    }

    public ASTLookupExpression(V5ExpressionParser p, int id)
    {
        super(p, id);
    }


    /** Accept the visitor. **/
    public Object jjtAccept(V5ExpressionParserVisitor visitor, Object data)
    {
        // Overload resolution picks the visit method for this exact node type, and the visitor's
        // result is returned unchanged.
        return visitor.visit(this, data);
    }
    public static Node jjtCreate(int id) {
		return new ASTLookupExpression(id);
	}

	public static Node jjtCreate(V5ExpressionParser p, int id) {
		return new ASTLookupExpression(p, id);
	}

	
}
