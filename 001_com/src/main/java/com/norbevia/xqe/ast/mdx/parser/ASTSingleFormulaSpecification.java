/*
 * Adds no fields or methods to SimpleNode; both constructors only forward to super.
 */
package com.norbevia.xqe.ast.mdx.parser;

public class ASTSingleFormulaSpecification extends SimpleNode {
  public ASTSingleFormulaSpecification(int id) {
    super(id);
  }

  public ASTSingleFormulaSpecification(MDXParser p, int id) {
    super(p, id);
  }
}
