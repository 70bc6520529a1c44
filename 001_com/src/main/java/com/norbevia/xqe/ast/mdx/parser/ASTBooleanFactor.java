/*
 * Adds nothing to SimpleNode; both constructors only forward to super.
 */
package com.norbevia.xqe.ast.mdx.parser;

public class ASTBooleanFactor extends SimpleNode {
  public ASTBooleanFactor(int id) {
    super(id);
  }

  public ASTBooleanFactor(MDXParser p, int id) {
    super(p, id);
  }
}
