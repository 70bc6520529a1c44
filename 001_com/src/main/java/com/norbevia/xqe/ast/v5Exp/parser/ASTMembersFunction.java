/*
 * Parse-tree node that adds nothing to SimpleNode except creation via jjtCreate and routing to the
 * visitor through jjtAccept.
 */
package com.norbevia.xqe.ast.v5Exp.parser;

public class ASTMembersFunction extends SimpleNode
{
	public ASTMembersFunction(int id)
    {
        super(id);
    }

    public ASTMembersFunction(V5ExpressionParser p, int id)
    {
        super(p, id);
    }


    /** Accept the visitor. **/
    public Object jjtAccept(V5ExpressionParserVisitor visitor, Object data)
    {
        return visitor.visit(this, data);
    }
    public static Node jjtCreate(int id) {
		return new ASTMembersFunction(id);
	}

	public static Node jjtCreate(V5ExpressionParser p, int id) {
		// Variant that passes the parser to SimpleNode along with the id.
		return new ASTMembersFunction(p, id);
	}

	
}
