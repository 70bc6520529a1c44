/*
 * SimpleNode subclass without its own members; constructors simply call super.
 */
package com.norbevia.xqe.ast.mdx.parser;

public class ASTConditionalExpression extends SimpleNode {
  public ASTConditionalExpression(int id) {
    super(id);
  }

  public ASTConditionalExpression(MDXParser p, int id) {
    super(p, id);
  }
}
