/*
 * Parse-tree node for the format function. Besides visitor dispatch, it records a format code as
 * an int under the "format" property key.
 */
package com.norbevia.xqe.ast.v5Exp.parser;

public class ASTFormatFunction extends SimpleNode {

	public ASTFormatFunction(int id) {
		super(id);
	}

	public ASTFormatFunction(V5ExpressionParser p, int id) {
		super(p, id);
	}

	/** Factory method for jjtree. */
	public static Node jjtCreate(int id) {
		return new ASTFormatFunction(id);
	}

	/** Factory method for jjtree. */
	public static Node jjtCreate(V5ExpressionParser p, int id) {
		return new ASTFormatFunction(p, id);
	}

	/** Accept the visitor. **/
	@Override
	public Object jjtAccept(V5ExpressionParserVisitor visitor, Object data) {
		return visitor.visit(this, data);
	}

	/**
	 * Codes 0 to 3, where 0 leaves the format unspecified.
	 */
	public static final int FORMAT_UNSPECIFIED = 0;
	public static final int FORMAT_PERCENTAGE_0 = 1;
	public static final int FORMAT_PERCENTAGE_1 = 2;
	public static final int FORMAT_PERCENTAGE_2 = 3;

	public static final String PROP_INTEGER_FORMAT = "format";

	public void setOption(int option) {
		// Stores the code unchanged, so FORMAT_PERCENTAGE_1 ends up as 2 under "format". Other
		// ints are accepted without a check.
		setPropertyValue(PROP_INTEGER_FORMAT, option);
	}
}
