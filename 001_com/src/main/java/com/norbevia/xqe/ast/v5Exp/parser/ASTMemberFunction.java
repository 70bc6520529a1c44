/*
 * Parse-tree node type with no properties of its own, created by the jjtCreate factories and
 * dispatched to visitors through jjtAccept.
 */
package com.norbevia.xqe.ast.v5Exp.parser;

public class ASTMemberFunction extends SimpleNode
{
	public ASTMemberFunction(int id)
    {
        super(id);
    }

    public ASTMemberFunction(V5ExpressionParser p, int id)
    {
        super(p, id);
    }


    /** Accept the visitor. **/
    public Object jjtAccept(V5ExpressionParserVisitor visitor, Object data)
    {
        // Double dispatch: the static type of this selects the ASTMemberFunction visit overload.
        return visitor.visit(this, data);
    }
    public static Node jjtCreate(int id) {
		return new ASTMemberFunction(id);
	}

	public static Node jjtCreate(V5ExpressionParser p, int id) {
		return new ASTMemberFunction(p, id);
	}

	
}
