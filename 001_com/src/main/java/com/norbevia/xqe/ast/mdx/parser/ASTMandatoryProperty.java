/*
 * SimpleNode subclass with no fields of its own; constructors just forward upward.
 */
package com.norbevia.xqe.ast.mdx.parser;

public class ASTMandatoryProperty extends SimpleNode {
  public ASTMandatoryProperty(int id) {
    super(id);
  }

  public ASTMandatoryProperty(MDXParser p, int id) {
    super(p, id);
  }
}
