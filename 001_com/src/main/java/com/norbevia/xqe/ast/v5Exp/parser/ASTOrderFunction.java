/*
 * Parse-tree node recording an ordering choice as an int property under the "order" key, with
 * constants 0 to 4 naming the choices.
 */
package com.norbevia.xqe.ast.v5Exp.parser;

public class ASTOrderFunction extends SimpleNode
{
	public static final String PROP_INTEGER_ORDER = "order";
	
	public static final int ORDER_UNSPECIFIED = 0;
	public static final int ORDER_ASC = 1;
	public static final int ORDER_DESC = 2;
	public static final int ORDER_BASC = 3;
	public static final int ORDER_BDESC = 4;
	
	public ASTOrderFunction(int id)
    {
        super(id);
    }

    public ASTOrderFunction(V5ExpressionParser p, int id)
    {
        super(p, id);
    }



    /** Accept the visitor. **/
    public Object jjtAccept(V5ExpressionParserVisitor visitor, Object data)
    {
        return visitor.visit(this, data);
    }
    public static Node jjtCreate(int id) {
		return new ASTOrderFunction(id);
	}

	public static Node jjtCreate(V5ExpressionParser p, int id) {
		return new ASTOrderFunction(p, id);
	}
	
	public void setOption(int option) 
	{
		// The int is autoboxed to Integer; no range check is made, so any int, including one
		// outside 0 to 4, is stored as given.
		this.setPropertyValue(PROP_INTEGER_ORDER, option);
	}

	
}
