/*
 * Defines the syntax tree node class that MDXNodeFactory builds for the PUSHDOWNQUERYSPECIFICATION
 * type, 701061.
 */
package com.norbevia.xqe.ast.mdx.parser;

public class ASTPushdownQuerySpecification extends com.norbevia.xqe.ast.mdx.parser.SimpleNode {
  public ASTPushdownQuerySpecification(int id) {
    super(id);
  }

  public ASTPushdownQuerySpecification(MDXParser p, int id) {
    super(p, id);
  }
}
