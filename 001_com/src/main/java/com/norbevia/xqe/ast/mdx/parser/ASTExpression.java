/*
 * Adds nothing to SimpleNode; both constructors only forward upward.
 */
package com.norbevia.xqe.ast.mdx.parser;

public class ASTExpression extends SimpleNode {
  public ASTExpression(int id) {
    super(id);
  }

  public ASTExpression(MDXParser p, int id) {
    super(p, id);
  }
}
