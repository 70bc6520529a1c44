/*
 * Adds no state to SimpleNode; both constructors only call super.
 */
package com.norbevia.xqe.ast.mdx.parser;

public class ASTCellProperty extends SimpleNode {
  public ASTCellProperty(int id) {
    super(id);
  }

  public ASTCellProperty(MDXParser p, int id) {
    super(p, id);
  }
}
