/*
 * Plain SimpleNode subclass; its constructors do nothing but call super.
 */
package com.norbevia.xqe.ast.mdx.parser;

public class ASTSlicerSpecification extends SimpleNode {

  public ASTSlicerSpecification(int id) {
    super(id);
  }

  public ASTSlicerSpecification(MDXParser p, int id) {
    super(p, id);
  }

}
