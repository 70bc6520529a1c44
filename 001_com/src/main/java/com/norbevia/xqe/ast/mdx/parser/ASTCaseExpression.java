/*
 * Plain SimpleNode subclass; each constructor only forwards to super.
 */
package com.norbevia.xqe.ast.mdx.parser;

public class ASTCaseExpression extends SimpleNode {
  public ASTCaseExpression(int id) {
    super(id);
  }

  public ASTCaseExpression(MDXParser p, int id) {
    super(p, id);
  }
}
