/*
 * SimpleNode subclass without its own members; both constructors only call super.
 */
package com.norbevia.xqe.ast.mdx.parser;

public class ASTValueExpressionPrimary extends SimpleNode {

  public ASTValueExpressionPrimary(int id) {
    super(id);
  }

  public ASTValueExpressionPrimary(MDXParser p, int id) {
    super(p, id);
  }

}
