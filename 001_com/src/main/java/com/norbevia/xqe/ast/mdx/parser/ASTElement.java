/*
 * Plain SimpleNode subclass whose constructors only call super.
 */
package com.norbevia.xqe.ast.mdx.parser;

public class ASTElement extends SimpleNode {
  public ASTElement(int id) {
    super(id);
  }

  public ASTElement(MDXParser p, int id) {
    super(p, id);
  }
}
