/*
 * Parse-tree node type carrying no properties; the two jjtCreate factories mirror the two
 * constructors, one of which also takes the parser.
 */
package com.norbevia.xqe.ast.v5Exp.parser;

public class ASTNextMemberFunction extends SimpleNode
{
	public ASTNextMemberFunction(int id)
    {
        super(id);
    }

    public ASTNextMemberFunction(V5ExpressionParser p, int id)
    {
        super(p, id);
    }


    /** Accept the visitor. **/
    public Object jjtAccept(V5ExpressionParserVisitor visitor, Object data)
    {
        // Hands this node and data to the visitor's matching overload and returns its result.
        return visitor.visit(this, data);
    }
    public static Node jjtCreate(int id) {
		return new ASTNextMemberFunction(id);
	}

	public static Node jjtCreate(V5ExpressionParser p, int id) {
		return new ASTNextMemberFunction(p, id);
	}

	
}
