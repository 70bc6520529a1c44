/*
 * Plain SimpleNode subclass; each constructor only forwards to super.
 */
package com.norbevia.xqe.ast.mdx.parser;

public class ASTFactor extends SimpleNode {
  public ASTFactor(int id) {
    super(id);
  }

  public ASTFactor(MDXParser p, int id) {
    super(p, id);
  }
}
