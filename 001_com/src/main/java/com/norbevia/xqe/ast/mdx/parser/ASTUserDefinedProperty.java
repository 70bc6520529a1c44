/*
 * Plain SimpleNode subclass; its constructors do nothing but call super.
 */
package com.norbevia.xqe.ast.mdx.parser;

public class ASTUserDefinedProperty extends SimpleNode {
  public ASTUserDefinedProperty(int id) {
    super(id);
  }

  public ASTUserDefinedProperty(MDXParser p, int id) {
    super(p, id);
  }

}
