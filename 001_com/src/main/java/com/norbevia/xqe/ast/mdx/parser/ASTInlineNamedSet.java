/*
 * Plain SimpleNode subclass whose constructors only call super.
 */
package com.norbevia.xqe.ast.mdx.parser;

public class ASTInlineNamedSet extends SimpleNode {
  public ASTInlineNamedSet(int id) {
    super(id);
  }

  public ASTInlineNamedSet(MDXParser p, int id) {
    super(p, id);
  }
}
