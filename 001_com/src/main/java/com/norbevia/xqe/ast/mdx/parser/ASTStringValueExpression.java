/*
 * SimpleNode subclass adding no state; both constructors just forward to super.
 */
package com.norbevia.xqe.ast.mdx.parser;

public class ASTStringValueExpression extends SimpleNode {

  public ASTStringValueExpression(int id) {
    super(id);
  }

  public ASTStringValueExpression(MDXParser p, int id) {
    super(p, id);
  }

}
