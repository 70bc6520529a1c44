/*
 * Parse-tree node for a comparison, visited like the other nodes. Beyond SimpleNode, it only
 * records an int comparison option under the "compare" property key through setOption.
 */
package com.norbevia.xqe.ast.v5Exp.parser;

public class ASTComparisonExpression extends SimpleNode {

	public ASTComparisonExpression(int id) {
		super(id);
	}

	public ASTComparisonExpression(V5ExpressionParser p, int id) {
		super(p, id);
	}

	/** Factory method for jjtree. */
	public static Node jjtCreate(int id) {
		return new ASTComparisonExpression(id);
	}

	/** Factory method for jjtree. */
	public static Node jjtCreate(V5ExpressionParser p, int id) {
		return new ASTComparisonExpression(p, id);
	}

	/** Accept the visitor. **/
	@Override
	public Object jjtAccept(V5ExpressionParserVisitor visitor, Object data) {
		return visitor.visit(this, data);
	}

	/**
	 * Operator codes 0 through 8; nothing in this class stores them.
	 */
	public final static int SUBTYPE_LESS = 0;
	public final static int SUBTYPE_LESSEQUAL = 1;
	public final static int SUBTYPE_EQUAL = 2;
	public final static int SUBTYPE_NOTEQUAL = 3;
	public final static int SUBTYPE_GREATEREQUAL = 4;
	public final static int SUBTYPE_GREATER = 5;
	public final static int SUBTYPE_STARTSWITH = 6;
	public final static int SUBTYPE_ENDSWITH = 7;
	public final static int SUBTYPE_CONTAINS = 8;

	/**
	 * Option values for setOption, numbered 0 to 2. setOption stores any int it receives unchanged
	 * and does not check it against this range.
	 */
	public final static int COMPARE_UNSPECIFIED = 0;
	public final static int COMPARE_ALL = 1;
	public final static int COMPARE_ANY = 2;

	public static final String PROP_INTEGER_COMPARE = "compare";

	public void setOption(int option) {
		setPropertyValue(PROP_INTEGER_COMPARE, option);
	}
}
