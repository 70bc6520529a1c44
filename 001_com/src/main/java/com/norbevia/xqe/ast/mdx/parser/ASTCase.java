/*
 * Plain SimpleNode subclass; its constructors only forward their arguments upward.
 */
package com.norbevia.xqe.ast.mdx.parser;

public class ASTCase extends SimpleNode {
  public ASTCase(int id) {
    super(id);
  }

  public ASTCase(MDXParser p, int id) {
    super(p, id);
  }
}
