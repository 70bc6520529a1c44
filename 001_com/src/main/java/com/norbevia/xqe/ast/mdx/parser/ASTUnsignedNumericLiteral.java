/*
 * Adds nothing to SimpleNode; both constructors only forward their arguments upward.
 */
package com.norbevia.xqe.ast.mdx.parser;

public class ASTUnsignedNumericLiteral extends SimpleNode {
  public ASTUnsignedNumericLiteral(int id) {
    super(id);
  }

  public ASTUnsignedNumericLiteral(MDXParser p, int id) {
    super(p, id);
  }

}
