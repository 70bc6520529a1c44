/*
 * Adds no state to SimpleNode; constructors only forward to super.
 */
package com.norbevia.xqe.ast.mdx.parser;

public class ASTDropSetStatement extends SimpleNode {
  public ASTDropSetStatement(int id) {
    super(id);
  }

  public ASTDropSetStatement(MDXParser p, int id) {
    super(p, id);
  }
}
