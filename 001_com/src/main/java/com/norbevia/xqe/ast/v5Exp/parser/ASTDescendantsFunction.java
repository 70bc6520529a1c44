/*
 * Parse-tree node for the descendants function. Besides the visitor hook, it keeps one int of
 * option flags in the property store under "options".
 */
package com.norbevia.xqe.ast.v5Exp.parser;

public class ASTDescendantsFunction extends SimpleNode {

	public ASTDescendantsFunction(int id) {
		super(id);
	}

	public ASTDescendantsFunction(V5ExpressionParser p, int id) {
		super(p, id);
	}

	/** Factory method for jjtree. */
	public static Node jjtCreate(int id) {
		return new ASTDescendantsFunction(id);
	}

	/** Factory method for jjtree. */
	public static Node jjtCreate(V5ExpressionParser p, int id) {
		return new ASTDescendantsFunction(p, id);
	}

	/** Accept the visitor. **/
	@Override
	public Object jjtAccept(V5ExpressionParserVisitor visitor, Object data) {
		return visitor.visit(this, data);
	}

	/**
	 * The flags are distinct bits, so they can be ORed together. For example, OPT_SELF | OPT_AFTER
	 * is 1 + 8 = 9, and OPT_UNSPECIFIED (0) means that no bit is set.
	 */
	public static final int OPT_UNSPECIFIED = 0;
	public static final int OPT_SELF = 1;
	public static final int OPT_BEFORE = 2;
	public static final int OPT_BEFOREWITHMEMBER = 4;
	public static final int OPT_AFTER = 8;

	public static final String PROP_INTEGER_OPTIONS = "options";

	public void setOption(int option) {
		setPropertyValue(PROP_INTEGER_OPTIONS, option);
	}
}
