/*
 * SimpleNode subclass without members of its own; constructors call super.
 */
package com.norbevia.xqe.ast.mdx.parser;

public class ASTSelectStatement extends SimpleNode {
  public ASTSelectStatement(int id) {
    super(id);
  }

  public ASTSelectStatement(MDXParser p, int id) {
    super(p, id);
  }

}
