/*
 * Adds nothing to SimpleNode; both constructors only forward to super.
 */
package com.norbevia.xqe.ast.mdx.parser;

public class ASTDimProps extends SimpleNode {
  public ASTDimProps(int id) {
    super(id);
  }

  public ASTDimProps(MDXParser p, int id) {
    super(p, id);
  }
}
