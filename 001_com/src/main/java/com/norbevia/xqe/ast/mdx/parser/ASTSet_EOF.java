/*
 * SimpleNode subclass with no members; constructors only forward to super.
 */
package com.norbevia.xqe.ast.mdx.parser;

public class ASTSet_EOF extends SimpleNode {
  public ASTSet_EOF(int id) {
    super(id);
  }

  public ASTSet_EOF(MDXParser p, int id) {
    super(p, id);
  }
}
