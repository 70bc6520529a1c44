/*
 * Plain SimpleNode subclass; its constructors do nothing but call super.
 */
package com.norbevia.xqe.ast.mdx.parser;

public class ASTNumericValueExpression extends SimpleNode {
  public ASTNumericValueExpression(int id) {
    super(id);
  }

  public ASTNumericValueExpression(MDXParser p, int id) {
    super(p, id);
  }
}
