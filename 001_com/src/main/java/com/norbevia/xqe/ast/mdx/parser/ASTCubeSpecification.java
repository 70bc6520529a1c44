/*
 * SimpleNode subclass with no fields of its own; constructors call super.
 */
package com.norbevia.xqe.ast.mdx.parser;

public class ASTCubeSpecification extends SimpleNode {
  public ASTCubeSpecification(int id) {
    super(id);
  }

  public ASTCubeSpecification(MDXParser p, int id) {
    super(p, id);
  }
}
