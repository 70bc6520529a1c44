/*
 * SimpleNode subclass with no members; both constructors forward to super.
 */
package com.norbevia.xqe.ast.mdx.parser;

public class ASTTuple extends SimpleNode {

  public ASTTuple(int id) {
    super(id);
  }

  public ASTTuple(MDXParser p, int id) {
    super(p, id);
  }
}
