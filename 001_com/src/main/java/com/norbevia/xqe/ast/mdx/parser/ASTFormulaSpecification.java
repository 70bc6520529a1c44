/*
 * SimpleNode subclass adding no state; both constructors just call super.
 */
package com.norbevia.xqe.ast.mdx.parser;

public class ASTFormulaSpecification extends SimpleNode {
  public ASTFormulaSpecification(int id) {
    super(id);
  }

  public ASTFormulaSpecification(MDXParser p, int id) {
    super(p, id);
  }
}
