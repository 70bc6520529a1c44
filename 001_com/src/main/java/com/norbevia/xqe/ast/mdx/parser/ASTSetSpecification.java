/*
 * Plain SimpleNode subclass; both constructors only pass their arguments to super.
 */
package com.norbevia.xqe.ast.mdx.parser;

public class ASTSetSpecification extends SimpleNode {

  public ASTSetSpecification(int id) {
    super(id);
  }

  public ASTSetSpecification(MDXParser p, int id) {
    super(p, id);
  }

}
