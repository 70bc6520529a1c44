/*
 * Adds nothing to SimpleNode; constructors only forward their arguments.
 */
package com.norbevia.xqe.ast.mdx.parser;

public class ASTIfExpression extends SimpleNode {
  public ASTIfExpression(int id) {
    super(id);
  }

  public ASTIfExpression(MDXParser p, int id) {
    super(p, id);
  }
}
