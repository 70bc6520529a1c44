/*
 * SimpleNode subclass with no members; both constructors forward to super.
 */
package com.norbevia.xqe.ast.mdx.parser;

public class ASTMDXStatement extends SimpleNode {
  public ASTMDXStatement(int id) {
    super(id);
  }
  public ASTMDXStatement(MDXParser p, int id) {
    super(p, id);
  }
}
