/*
 * SimpleNode subclass with no members of its own; constructors just call super.
 */
package com.norbevia.xqe.ast.mdx.parser;

public class ASTDropFormulaStatement extends SimpleNode {
  public ASTDropFormulaStatement(int id) {
    super(id);
  }

  public ASTDropFormulaStatement(MDXParser p, int id) {
    super(p, id);
  }
}
