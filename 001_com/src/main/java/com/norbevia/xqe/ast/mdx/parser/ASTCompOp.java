/*
 * Adds nothing to SimpleNode; both constructors only forward to super.
 */
package com.norbevia.xqe.ast.mdx.parser;

public class ASTCompOp extends SimpleNode {
  public ASTCompOp(int id) {
    super(id);
  }

  public ASTCompOp(MDXParser p, int id) {
    super(p, id);
  }


}
