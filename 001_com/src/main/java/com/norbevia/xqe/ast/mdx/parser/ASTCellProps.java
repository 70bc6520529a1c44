/*
 * Plain SimpleNode subclass whose constructors only forward to super.
 */
package com.norbevia.xqe.ast.mdx.parser;

public class ASTCellProps extends SimpleNode {
  public ASTCellProps(int id) {
    super(id);
  }

  public ASTCellProps(MDXParser p, int id) {
    super(p, id);
  }
}
