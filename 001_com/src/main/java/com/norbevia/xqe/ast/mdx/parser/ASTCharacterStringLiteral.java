/*
 * SimpleNode subclass with no members of its own; constructors forward upward.
 */
package com.norbevia.xqe.ast.mdx.parser;

public class ASTCharacterStringLiteral extends SimpleNode {
  public ASTCharacterStringLiteral(int id) {
    super(id);
  }

  public ASTCharacterStringLiteral(MDXParser p, int id) {
    super(p, id);
  }
}
