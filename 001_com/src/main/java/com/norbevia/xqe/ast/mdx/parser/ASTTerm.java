/*
 * Plain SimpleNode subclass whose constructors only call super.
 */
package com.norbevia.xqe.ast.mdx.parser;

public class ASTTerm extends SimpleNode {

  public ASTTerm(int id) {
    super(id);
  }

  public ASTTerm(MDXParser p, int id) {
    super(p, id);
  }

}
