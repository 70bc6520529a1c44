/*
 * SimpleNode subclass without its own members; constructors call super.
 */
package com.norbevia.xqe.ast.mdx.parser;

public class ASTExpressionList extends SimpleNode {
  public ASTExpressionList(int id) {
    super(id);
  }
 
  public ASTExpressionList(MDXParser p, int id) {
    super(p, id);
  }
}
