/*
 * Plain SimpleNode subclass; both constructors only pass their arguments to super.
 */
package com.norbevia.xqe.ast.mdx.parser;

public class ASTDropMemberStatement extends SimpleNode {
  public ASTDropMemberStatement(int id) {
    super(id);
  }

  public ASTDropMemberStatement(MDXParser p, int id) {
    super(p, id);
  }
}
