/*
 * Plain SimpleNode subclass whose constructors only forward their arguments.
 */
package com.norbevia.xqe.ast.mdx.parser;

public class ASTCubeName extends SimpleNode {
  public ASTCubeName(int id) {
    super(id);
  }

  public ASTCubeName(MDXParser p, int id) {
    super(p, id);
  }

}
