/*
 * Tree node type whose two constructors just pass the id, and optionally the parser, up to
 * SimpleNode.
 */
package com.norbevia.xqe.ast.mdx.parser;

public class ASTValueExpression_EOF extends SimpleNode {
	
	public ASTValueExpression_EOF(int id) {
		super(id);
	}
	
	public ASTValueExpression_EOF(MDXParser p, int id) {
		super(p, id);
	}
}
