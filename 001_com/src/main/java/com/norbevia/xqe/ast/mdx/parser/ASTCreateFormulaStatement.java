/*
 * SimpleNode subclass adding no state; both constructors only forward to super.
 */
package com.norbevia.xqe.ast.mdx.parser;

public class ASTCreateFormulaStatement extends SimpleNode {
  public ASTCreateFormulaStatement(int id) {
    super(id);
  }

  public ASTCreateFormulaStatement(MDXParser p, int id) {
    super(p, id);
  }
}
