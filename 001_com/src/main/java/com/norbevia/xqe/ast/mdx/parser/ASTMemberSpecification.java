/*
 * Adds nothing to SimpleNode; both constructors only forward their arguments.
 */
package com.norbevia.xqe.ast.mdx.parser;

public class ASTMemberSpecification extends SimpleNode {
  public ASTMemberSpecification(int id) {
    super(id);
  }

  public ASTMemberSpecification(MDXParser p, int id) {
    super(p, id);
  }
}
