/*
 * Parse-tree node for the extract function. It stores the date or time field to extract as one int
 * under the "extract" property key.
 */
package com.norbevia.xqe.ast.v5Exp.parser;

public class ASTExtractFunction extends SimpleNode {

	public ASTExtractFunction(int id) {
		super(id);
	}

	public ASTExtractFunction(V5ExpressionParser p, int id) {
		super(p, id);
	}

	/** Factory method for jjtree. */
	public static Node jjtCreate(int id) {
		return new ASTExtractFunction(id);
	}

	/** Factory method for jjtree. */
	public static Node jjtCreate(V5ExpressionParser p, int id) {
		return new ASTExtractFunction(p, id);
	}

	/** Accept the visitor. **/
	@Override
	public Object jjtAccept(V5ExpressionParserVisitor visitor, Object data) {
		return visitor.visit(this, data);
	}

	/**
	 * Field codes numbered 1 to 8 in sequence, with 0 meaning unspecified.
	 */
	public static final int EXTRACT_UNSPECIFIED = 0;
	public static final int EXTRACT_YEAR = 1;
	public static final int EXTRACT_MONTH = 2;
	public static final int EXTRACT_DAY = 3;
	public static final int EXTRACT_HOUR = 4;
	public static final int EXTRACT_MINUTE = 5;
	public static final int EXTRACT_SECOND = 6;
	public static final int EXTRACT_TIMEZONE_HOUR = 7;
	public static final int EXTRACT_TIMEZONE_MINUTE = 8;

	public static final String PROP_INTEGER_EXTRACT = "extract";

	public void setOption(int option) {
		// Stores the int as given: passing EXTRACT_MINUTE, for example, records 5. The value is
		// not checked against the range 0 to 8.
		setPropertyValue(PROP_INTEGER_EXTRACT, option);
	}
}
