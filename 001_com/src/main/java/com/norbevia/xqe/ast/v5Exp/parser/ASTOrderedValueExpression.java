/*
 * Parse-tree node that stores a null-ordering code as an int property through setNullOrdering; two
 * groups of constants, each running 0 to 2, name sort-direction and null-placement codes.
 */
package com.norbevia.xqe.ast.v5Exp.parser;

public class ASTOrderedValueExpression extends SimpleNode {
	public static final String PROP_INTEGER_NULLORDERING = "nullOrdering";

	public static final int SUBTYPE_ORDER_UNSPECIFIED = 0;
	public static final int SUBTYPE_ORDER_ASC = 1;
	public static final int SUBTYPE_ORDER_DESC = 2;

	/**
	 * Same numeric values as the SUBTYPE constants above, so an int alone does not tell which
	 * group it came from.
	 */
	public static final int NULLORDERING_UNSPECIFIED = 0;
	public static final int NULLORDERING_NULLSFIRST = 1;
	public static final int NULLORDERING_NULLSLAST = 2;

	public ASTOrderedValueExpression(int id) {
		super(id);
	}

	public ASTOrderedValueExpression(V5ExpressionParser p, int id) {
		super(p, id);
	}

	/** Accept the visitor. **/
	public Object jjtAccept(V5ExpressionParserVisitor visitor, Object data) {
		return visitor.visit(this, data);
	}
	public static Node jjtCreate(int id) {
		return new ASTOrderedValueExpression(id);
	}

	public static Node jjtCreate(V5ExpressionParser p, int id) {
		return new ASTOrderedValueExpression(p, id);
	}

	public void setNullOrdering(int ordering) {
		// Boxed to Integer and stored without a range check.
		this.setPropertyValue(PROP_INTEGER_NULLORDERING, ordering);
	}
}
