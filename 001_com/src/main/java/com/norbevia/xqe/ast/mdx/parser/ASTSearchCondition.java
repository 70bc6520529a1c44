/*
 * Plain SimpleNode subclass whose constructors only forward upward.
 */
package com.norbevia.xqe.ast.mdx.parser;

public class ASTSearchCondition extends SimpleNode {
  public ASTSearchCondition(int id) {
    super(id);
  }

  public ASTSearchCondition(MDXParser p, int id) {
    super(p, id);
  }
}
