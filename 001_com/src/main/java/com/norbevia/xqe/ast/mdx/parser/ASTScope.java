/*
 * Adds nothing to SimpleNode; both constructors just call super.
 */
package com.norbevia.xqe.ast.mdx.parser;

public class ASTScope extends SimpleNode {
  public ASTScope(int id) {
    super(id);
  }

  public ASTScope(MDXParser p, int id) {
    super(p, id);
  }
}
