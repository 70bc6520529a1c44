/*
 * Plain SimpleNode subclass; both constructors only forward to super.
 */
package com.norbevia.xqe.ast.mdx.parser;

public class ASTMemberName extends SimpleNode {
  public ASTMemberName(int id) {
    super(id);
  }

  public ASTMemberName(MDXParser p, int id) {
    super(p, id);
  }

}
