/*
 * Adds nothing to SimpleNode; both constructors only pass their arguments to super.
 */
package com.norbevia.xqe.ast.mdx.parser;

public class ASTStringValueExpressionPrimary extends SimpleNode {
  public ASTStringValueExpressionPrimary(int id) {
    super(id);
  }

  public ASTStringValueExpressionPrimary(MDXParser p, int id) {
    super(p, id);
  }

}
