/*
 * Adds nothing to SimpleNode; both constructors only forward to super.
 */
package com.norbevia.xqe.ast.mdx.parser;

public class ASTSet extends SimpleNode {
  public ASTSet(int id) {
    super(id);
  }

  public ASTSet(MDXParser p, int id) {
    super(p, id);
  }
}
