/*
 * SimpleNode subclass adding no members; both constructors pass their arguments straight to super.
 */
package com.norbevia.xqe.ast.mdx.parser;

public class ASTMemberPropertyDefinition extends SimpleNode {
  public ASTMemberPropertyDefinition(int id) {
    super(id);
  }

  public ASTMemberPropertyDefinition(MDXParser p, int id) {
    super(p, id);
  }

}
