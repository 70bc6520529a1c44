/*
 * SimpleNode subclass with no state; constructors only forward to super.
 */
package com.norbevia.xqe.ast.mdx.parser;

public class ASTProperty extends SimpleNode {
  public ASTProperty(int id) {
    super(id);
  }

  public ASTProperty(MDXParser p, int id) {
    super(p, id);
  }
}
