/*
 * Plain SimpleNode subclass; its constructors only pass arguments upward.
 */
package com.norbevia.xqe.ast.mdx.parser;

public class ASTComposite extends SimpleNode {
  public ASTComposite(int id) {
    super(id);
  }

  public ASTComposite(MDXParser p, int id) {
    super(p, id);
  }
}
